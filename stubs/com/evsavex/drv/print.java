/*
 * Stand-in for the terminal's thermal printer driver (a native library on the device), so that
 * GCAndroidPrint runs without the device. The paper is the log: each printed line or row of dots
 * is one android.util.Log.i line under the tag "print". The static status and temperature
 * simulate the device.
 */
package com.evsavex.drv;

import android.util.Log;

import com.evsavex.gcprinter.GCAndroidPrint;

public class print {
	private static final String TAG = "print";
	private static final int COLUMN_WIDTH = 12;
	private static final int[] CHAR_WIDTHS = { 12, 12, 16, 24, 12, 12, 24 };

	// status register: 0x10 no paper, 0x40 too hot, 0x80 busy; 0 is ready
	public static int status = 0;
	public static int temperature = 0;

	public boolean opened;
	public int power;
	public int speed;
	public int density;
	public int languageType;

	private final StringBuilder line = new StringBuilder();

	public class GcRect {
		public int x;
		public int y;
		public int width;
		public int height;
		public int right;
		public int bottom;
		public int font_h;
		public int font_w;
	}

	public int open() {
		this.opened = true;
		return 0;
	}

	public void close() {
		this.opened = false;
	}

	public int checkReady(int timeout) {
		return 0;
	}

	public int getPrintState() {
		return 1;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public void setSpeed(int channel, int speed) {
		this.speed = speed;
	}

	public void setDensity(int channel, int density) {
		this.density = density;
	}

	public void setLanguageType(int type) {
		this.languageType = type;
	}

	public int readStatus(int register) {
		return status;
	}

	public int getPaperStatus() {
		return (status & 0x10) != 0 ? 1 : 0;
	}

	public int getTemperature() {
		return temperature;
	}

	public int getCharWidth(char ch, int font) {
		return CHAR_WIDTHS[font & 7];
	}

	// writes the chars into the current line from column r.x / 12 on and returns the x after them
	public int drawText(GcRect r, int flag, char[] text, int start, int[] len, int[] font, int reserved) {
		int x = r.x;
		int col = r.x / COLUMN_WIDTH;

		for (int i = start; i < start + len[0]; i++) {
			char ch = text[i];
			if (ch < ' ' || (ch >= '\u02ef' && ch <= '\u02ff')) {
				continue;
			}

			while (this.line.length() < col) {
				this.line.append(' ');
			}

			if (col < this.line.length()) {
				this.line.setCharAt(col, ch);
			} else {
				this.line.append(ch);
			}

			col++;
			x += getCharWidth(ch, font[0]);
		}

		return x;
	}

	public void feedLine() {
		Log.i(TAG, this.line.toString());
		this.line.setLength(0);
	}

	// rows of width / 8 bytes, first dot in the high bit: '#' for a byte with any dot
	public void printDots(int x, int y, int width, int height, char[] dots) {
		int bytes = width / 8;

		for (int row = 0; row < height; row++) {
			StringBuilder sb = new StringBuilder(bytes);
			for (int b = 0; b < bytes; b++) {
				sb.append(dots[row * bytes + b] != 0 ? '#' : ' ');
			}
			Log.i(TAG, sb.toString());
		}
	}

	// plain bars, not a real symbology: each row holds the text's chars as bytes from the left
	public void drawBarcode(char[] text, char[] out, int width, int height, int type) {
		int bytes = width / 8;
		int n = 0;
		while (n < text.length && n < bytes && text[n] != '\u0000') {
			n++;
		}

		for (int row = 0; row < height; row++) {
			System.arraycopy(text, 0, out, row * bytes, n);
		}
	}

	public void convertBitmap(int[] pixels, byte[] out, int w, int h, int mode) {
		thresholdBitmap(pixels, out, w, h, mode, 128);
	}

	// one grey byte a pixel: 0 where the luminance is below the threshold, 0xFF elsewhere
	public void thresholdBitmap(int[] pixels, byte[] out, int w, int h, int mode, int threshold) {
		for (int i = 0; i < w * h; i++) {
			int p = pixels[i];
			int luminance = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
			out[i] = luminance < threshold ? 0 : (byte) 0xff;
		}
	}

	public int getLanguageMode() {
		return (this.languageType & 0xffff) == GCAndroidPrint.GC_LANG_ARAB ? 1 : 0;
	}

	public boolean isRightToLeft() {
		return getLanguageMode() == 1;
	}

	// counts the Arabic chars in the range
	public int checkShaping(int mode, char[] text, int start, int len) {
		int count = 0;
		for (int i = start; i < start + len; i++) {
			if (text[i] >= '\u0600' && text[i] <= '\u06ff') {
				count++;
			}
		}

		return count;
	}

	// copies the chars in reverse, visual order
	public int shapeText(char[] src, int len, char[] dst) {
		for (int i = 0; i < len; i++) {
			dst[i] = src[len - 1 - i];
		}

		return len;
	}

	public char[] getJniVersion() {
		return "print stand-in JNI 1.0".toCharArray();
	}

	public char[] getPrinterVersion() {
		return "print stand-in printer 1.0".toCharArray();
	}
}
