package com.evsavex.gcprinter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evsavex.drv.print;


public class GCAndroidPrint {
	private static final String Tag = "GCPRN_LIB";

	private static final int MAX_LINE_WIDTH = 384;

	public static final int GC_LANG_DEFAULT = 0;
	public static final int GC_LANG_ARAB = 1;
	public static final int GC_LANG_THAI = 2;
	public static final int GC_LANG_FLAG_CLOSE_NEWTYPE = 0x10;
	public static final int GC_LANG_FLAG_CLOSE_RIGHTALIGN = 0x20;
	public static final int GC_LANG_FLAG_CLOSE_NEWFONT = 0x40;
	public static final int GC_LANG_FLAG_PERSIAN = 0x80;

	public static final int GC_ARAB_MODE_AUTO = 0;
	public static final int GC_ARAB_MODE_ON = 1;
	public static final int GC_ARAB_MODE_OFF = 2;
	public static final int GC_ARAB_MODE_MAX = 3;

	public static final int GC_BMP_COLOR_TEXT = 0;
	public static final int GC_BMP_COLOR_BITMAP = 1;
	public static final int GC_BMP_MONO_DEFAULT = 2;
	public static final int GC_BMP_COLOR_BITMAP_II = 3;

	public static final int GC_FONT_Default = 0;
	public static final int GC_FONT_Small = 1;
	public static final int GC_FONT_Medium = 2;
	public static final int GC_FONT_Big = 3;
	public static final int GC_FONT_DoubleHeight = 4;
	public static final int GC_FONT_DoubleWidth = 5;

	public static final int GC_ALIGN_Left = 1;
	public static final int GC_ALIGN_Center = 2;
	public static final int GC_ALIGN_Right = 3;

	public static final int GC_BARCODE_UPCA = 0;
	public static final int GC_BARCODE_UPCE = 1;
	public static final int GC_BARCODE_EAN8 = 2;
	public static final int GC_BARCODE_EAN13 = 3;
	public static final int GC_BARCODE_CODE39 = 5;
	public static final int GC_BARCODE_CODEBAR = 6;
	public static final int GC_BARCODE_ITF = 7;
	public static final int GC_BARCODE_CODE128 = 4;
	public static final int GC_BARCODE_CODE93 = 8;

	public static final int GC_MSG_FINISH = 0;
	public static final int GC_MSG_PAPER = 1;
	public static final int GC_MSG_HOT = 2;
	public static final int GC_MSG_NORMAL = 3;

	public static final int GC_PRN_IDLE = 0;
	public static final int GC_PRN_BUSY = 1;
	public static final int GC_PRN_PAPER = 2;
	public static final int GC_PRN_HOT = 3;

	public static final int Unicode_FontS0 = 0x2ef;
	public static final int Unicode_FontS1 = 0x2f0;
	public static final int Unicode_FontS2 = 0x2f1;
	public static final int Unicode_FontS3 = 0x2f2;
	public static final int Unicode_FontS4 = 0x2f3;
	public static final int Unicode_FontS5 = 0x2f4;

	// control characters embedded in the text buffer
	private static final char FONT_KEEP_CODE = '\u02f7';
	private static final char ALIGN_CENTER_CODE = '\u02f9';
	private static final char ALIGN_RIGHT_CODE = '\u02fa';
	private static final char BARCODE_CODE = '\u02fe';
	private static final char LINE_JOIN_CODE = '\u02ff';

	private static final int[] CHAR_WIDTHS = { 12, 12, 16, 24, 12, 12, 24 };
	private static final int[] FONT_ADVANCE = { 0, 1, 2, 3, 4, 5, 6 };
	private static final int[] FONT_HEIGHTS = { 24, 24, 32, 48, 40, 48, 24 };

	// step tables: 0 render bitmap, 1 wait for printer, 2 feed line, 3 render text, 4 walk paper
	private static final int[] WALK_STEPS = { 4 };
	private static final int[] BITMAP_STEPS = { 0, 1 };
	private static final int[] BITMAP_FEED_STEPS = { 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1 };
	private static final int[] TEXT_FEED_STEPS = { 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1 };
	private static final int[] TEXT_STEPS = { 3, 1 };

	private static final int BUFFER_SIZE_8K = 0x2000;
	private static final int BITMAP_THRESHOLD = 0xbc;

	private static final int PAPER_WIDTH_DOTS = 0x180;
	private static final int PAPER_HEIGHT_DOTS = 80;

	char[] pendingChars;
	int scanPos;
	int currentMode;
	int index;
	int maxIndex;
	private String libVersion = "GCPRN_LIB v2.0.12";

	int delayMs = 0;
	int nextDelayMs = 0;
	int speed = 9;
	int density = 5;
	int defaultFont = 0;
	int jobState = 2;
	int stepState = 0;
	int waitCounter = 0;
	int pageDone = 0;
	int stepIndex = 0;
	int statusRetries = 0;
	int[] lineIndexHolder = new int[2];
	int pendingDelay = 0;
	int pendingStrLen = 0;
	int feedLines = 0;
	int currentKind = 0;
	int pendingAlignCode = 0;
	boolean persianFlag = false;
	int arabMode = 0;
	int segmentWrapped = 0;
	int reserved8 = 0;
	int barcodeType = 8;
	int cursorX = 0;
	int leadingWrap = 0;
	int alignRight = 0;
	int alignMid = 0;
	int reservedN = 0;
	int langSetFlag = 0;
	int stepCount = 0;
	int printerStatusCode = 0;
	int errorCount = 0;
	int languageType = 0;
	int[] textLength = new int[2];
	char[] textBuffer = new char[BUFFER_SIZE_8K];
	int textCapacity = BUFFER_SIZE_8K;
	int[] bitmapFlags = new int[11];
	byte[][] bitmapQueue = new byte[11][];
	int[] bitmapHeights = new int[11];
	int[] bitmapWidths = new int[11];
	int[] stringCodes = new int[11];
	String[] stringQueue = new String[11];
	int[] cmdQueue = new int[22];
	int[] cmdTypes = new int[22];
	int cmdHead = 0;
	int cmdTail = 0;
	int cmdCapacity = 22;
	int strTail = 0;
	int strHead = 0;
	int strCapacity = 11;
	int bmpHead = 0;
	int bmpTail = 0;
	int bmpCapacity = 11;
	byte[] currentBitmap = null;
	int bitmapRows = 0;
	int bitmapWidth = 0;
	int bitmapRowPos = 0;
	boolean jobStarted = false;
	boolean waiting = false;
	int[] strPos = new int[2];
	int[] lineFont = new int[2];
	Handler mHandler;
	boolean running;
	boolean closing;
	boolean freed;
	print printer;
	print.GcRect rect;
	PrintThread printThread;

	public GCAndroidPrint() {
		lineFont[0] = 1;
		lineIndexHolder[0] = 0;
		mHandler = null;
		running = false;
		closing = false;
		freed = false;
		this.printer = new print();
		this.rect = this.printer.new GcRect();
		this.printThread = new PrintThread(this);
	}

	private void ClosePrnDev() {

		this.printer.close();

	}

	private int OpenPrnDev() {

		return this.printer.open();

	}

	// packs up to 8 rows of grey pixels into 1-bit dots, 8 pixels per char
	private int packBitmapRow(byte[] src, int width, int height, char[] dst, int dstIndex, int offset) {

		if (offset >= height)
			return 0;

		int rows = height - offset;
		if (rows > 8) {
			rows = 8;
		}

		for (int i = 0; i < width; ++i) {
			dst[dstIndex + i] = 0;
		}

		int packed = 0;
		int srcIndex = offset * width;
		int bitMask = 0x111111;

		for (int row = offset; row < (offset + rows); ++row) {

			int bitPos = 0;
			for (int col = 0; col < width;) {
				int val = (src[srcIndex + col] & 0xFF) & bitMask;

				bitPos += 1;

				if (val == 0) {
					dst[dstIndex + packed] = (char) (1 << (8 - bitPos) | dst[dstIndex + packed]);
				}

				col++;
				if ((col & 7) == 0) {
					packed = packed + 1;
					bitPos = 0;
				}
			}

			srcIndex += width;
		}

		return rows;
	}

	private int appendText(char[] input) {

		if (input == null || input.length < 1) {
			if (this.textLength[0] > (this.textCapacity - 378)) {
				this.textCapacity = this.textCapacity + BUFFER_SIZE_8K;
				char[] newBuffer = new char[this.textCapacity];
				CharUtil.copy(newBuffer, this.textBuffer, this.textLength[0]);
				this.textBuffer = newBuffer;
			}
			this.textBuffer[this.textLength[0]] = '\u0000';
			return 0;
		}

		int copyLen = CharUtil.length(input);

		if (this.textLength[0] + copyLen > this.textCapacity) {
			this.textCapacity = this.textLength[0] + copyLen + BUFFER_SIZE_8K;
			char[] newBuffer = new char[this.textCapacity];
			CharUtil.copy(newBuffer, this.textBuffer, this.textLength[0]);
			this.textBuffer = newBuffer;
		}

		int writePos = this.textLength[0];

		if (this.textBuffer.length > 0 && input.length > 0) {
			if (copyLen > this.textBuffer.length) {
				copyLen = this.textBuffer.length;
			}

			if (copyLen > input.length) {
				copyLen = input.length;
			}

			boolean prevWasCr = false;

			for (int i = 0; i < copyLen; i++) {
				char ch = input[i];

				if (ch == '\n') {
					// a '\n' right after '\r' is dropped
					if (!prevWasCr) {
						this.textBuffer[writePos] = ch;
						writePos = writePos + 1;
					}
					prevWasCr = false;
					continue;
				}

				if (ch == '\r') {
					this.textBuffer[writePos] = ch;
					writePos = writePos + 1;
					prevWasCr = true;
				} else {
					this.textBuffer[writePos] = ch;
					writePos = writePos + 1;
					prevWasCr = false;
				}
			}
		}

		this.textLength[0] = writePos;

		if (this.textLength[0] > (this.textCapacity - 378)) {
			this.textCapacity = this.textCapacity + BUFFER_SIZE_8K;
			char[] newBuffer = new char[this.textCapacity];
			CharUtil.copy(newBuffer, this.textBuffer, this.textLength[0]);
			this.textBuffer = newBuffer;
		}

		this.textBuffer[this.textLength[0]] = '\u0000';

		return copyLen;
	}

	private int findFontCode(char[] text, int start, int length) {

		int code = 0;

		for (int i = 0; i < length; i++) {
			char c = text[start + i];

			if (c == Unicode_FontS2) {
				code = 2;
			} else if (c == Unicode_FontS3 || c == Unicode_FontS4) {
				return 3;
			}
		}

		return code;
	}

	private int trimToWordBoundary(char[] data, int start, int count, int maxWidth) {

		boolean shouldTrim = false;

		if (maxWidth >= MAX_LINE_WIDTH) {
			char next = data[start + count];
			if (next != 0 && next != ' ') {
				shouldTrim = true;
			}
		}

		if (shouldTrim && count > 0) {

			int idx = start + count - 1;
			int trimLen = 0;

			while (true) {
				if (trimLen >= count) {
					break;
				}

				if (data[idx] == ' ') {
					break;
				}

				trimLen = trimLen + 1;
				idx = idx - 1;
			}

			if (trimLen != count) {
				count -= trimLen;
			}
		}

		return count;
	}

	// finds the first alignment code after the start; a leading one only sets the segment length
	private int findLineEnd(char[] data, int start, int maxLen, int[] breakLimit) {

		breakLimit[0] = 0;

		int lastBreak = -1;
		int i;

		for (i = 0; i < maxLen; i++) {
			int pos = start + i;

			if (data[pos] == ALIGN_CENTER_CODE || data[pos] == ALIGN_RIGHT_CODE) {
				if (i > 0) {
					breakLimit[0] = i;
					return i;
				}

				lastBreak = i;
			}
		}

		if (lastBreak >= 0) {
			breakLimit[0] = i;
		}

		return -1;
	}

	private int measureText(char[] data, int start, int[] len, int[] fontHolder, int maxWidth) {

		int length = len[0];
		int fontCode = fontHolder[0] & 0xFFFF & 7;
		int width = 0;

		for (int i = 0; i < length; i++) {

			char ch = data[start + i];

			if (ch >= Unicode_FontS0 && ch <= LINE_JOIN_CODE && ch != FONT_KEEP_CODE) {

				switch (ch) {

					case Unicode_FontS0:
						fontCode = 0;
						break;

					case Unicode_FontS1:
						fontCode = 1;
						break;

					case Unicode_FontS2:
						fontCode = 2;
						break;

					case Unicode_FontS3:
						fontCode = 3;
						break;

					case Unicode_FontS4:
						fontCode = 5;
						break;

					case Unicode_FontS5:
						fontCode = 6;
						break;

					default:
						break;
				}
			} else {

				if (ch >= ' ') {
					width += this.printer.getCharWidth(ch, fontCode);
				}

				if (maxWidth > 0 && width > maxWidth) {
					return width;
				}
			}
		}

		return width;
	}

	private int layoutLine(char[] text, int[] posHolder, int maxLen, int[] fontHolder, int[] outLen) {
		int[] segLen = new int[2];
		print.GcRect[] rects = new print.GcRect[2];

		rects[0] = this.rect;
		segLen[0] = 0;

		rects[0].right = 0;
		rects[0].bottom = 0;
		rects[0].height = 0;
		rects[0].width = 0;
		rects[0].font_h = 0;
		rects[0].font_w = 0;

		int startX = rects[0].x = this.cursorX;
		rects[0].y = 0;
		this.leadingWrap = 0;
		if (startX > 0) {
			this.leadingWrap = 1;
		}

		this.cursorX = 0;
		rects[0].width = MAX_LINE_WIDTH;

		rects[0].font_h = (FONT_HEIGHTS[fontHolder[0] & 7] << 16) + FONT_ADVANCE[fontHolder[0] & 7];
		rects[0].font_w = CHAR_WIDTHS[fontHolder[0] & 7] << 16;
		rects[0].height = FONT_HEIGHTS[fontHolder[0] & 7];

		int segmentStart = posHolder[0];
		if (text == null) {
			return 0;
		}

		if (segmentStart >= maxLen || text[posHolder[0]] != '\r' && text[posHolder[0]] != '\n') {
			if (segmentStart >= maxLen) {
				return 0;
			}

			int segpos = segmentStart;
			char prevChar = 0;
			int checkFont = 1;
			int hasThai = 0;
			int isBarcode;
			int segmentLen;

			while (true) {
				if (segpos >= maxLen) {
					isBarcode = 0;
					segmentLen = 0;
				} else {
					char ch = text[segpos];
					if (ch == '\n') {
						text[segpos] = '\r';
						ch = '\r';
					}

					if (ch != '\r') {
						if (ch == LINE_JOIN_CODE && segpos + 1 < maxLen && text[segpos + 1] == '\r') {
							if (fontHolder[0] != 4) {
								fontHolder[0] = 3;
								checkFont = 0;
							}
							segpos++;
							prevChar = ch;
							continue;
						}

						if (ch != BARCODE_CODE) {
							if (ch >= '\u0e01' && ch <= '\u0e5b') {
								hasThai = 1;
							} else if (ch < ' ' && ch != '\u0000' && ch != '\n') {
								text[segpos] = ' ';
							}
							segpos++;
							prevChar = ch;
							continue;
						}

						segmentLen = segpos - segmentStart;
						posHolder[0] = segpos + 1;
						if (prevChar == ALIGN_CENTER_CODE || prevChar == ALIGN_RIGHT_CODE) {
							// the alignment code before the barcode marker is not part of the data
							if (segmentLen > 0) {
								segmentLen--;
							}
							isBarcode = 1;
							break;
						}
						isBarcode = 1;
					} else {
						int lineLen = segpos - segmentStart;
						posHolder[0] = segpos + 1;
						segmentLen = segpos > 1 && text[segpos - 1] == LINE_JOIN_CODE && lineLen > 1 ? lineLen - 1 : lineLen;
						isBarcode = 0;
					}
				}

				prevChar = 0;
				break;
			}

			if (isBarcode != 0) {
				if (segmentLen > 0) {
					char[] barcodeText = new char[64];
					int barcodeLen = segmentLen >= barcodeText.length ? barcodeText.length - 1 : segmentLen;
					int k;
					for (k = 0; k < barcodeLen; k++) {
						barcodeText[k] = (char) (text[segmentStart + k] & 0x7F);
					}
					barcodeText[k] = '\u0000';

					char[] barcodeBuf = new char[3840];
					this.printer.drawBarcode(barcodeText, barcodeBuf, PAPER_WIDTH_DOTS, PAPER_HEIGHT_DOTS, this.barcodeType);

					// right margin of the first row that has dots
					int shift = 0;
					for (int r = 0; r < PAPER_HEIGHT_DOTS; r++) {
						int rowBase = r * 48;
						int leftBlank;
						for (leftBlank = 0; leftBlank < 48 && barcodeBuf[rowBase + leftBlank] <= '\u0000'; leftBlank++) {
						}

						if (leftBlank < 48) {
							for (shift = 47; shift > 0 && barcodeBuf[rowBase + shift] <= '\u0000'; shift--) {
							}

							if (shift > 0) {
								shift = 47 - shift;
								break;
							}
						}
					}

					if (prevChar == ALIGN_CENTER_CODE) {
						shift >>= 1;
					} else if (prevChar != ALIGN_RIGHT_CODE) {
						shift = 0;
					}

					if (shift > 0) {
						char[] oneRow = new char[48];
						int keep = 48 - shift;

						for (int r = 0; r < PAPER_HEIGHT_DOTS; r++) {
							int rowBase = r * 48;
							CharUtil.clear(oneRow, 0, oneRow.length);
							CharUtil.copyRange(oneRow, shift, barcodeBuf, rowBase, keep);
							CharUtil.copyRange(barcodeBuf, rowBase, oneRow, 0, 48);
						}
					}

					this.printer.printDots(0, 0, PAPER_WIDTH_DOTS, PAPER_HEIGHT_DOTS, barcodeBuf);
					return segmentLen;
				}
				return segmentLen;
			}

			if (segpos >= maxLen) {
				segmentLen = segpos - segmentStart;
				posHolder[0] = segpos;
			}

			rects[0].font_h = (FONT_HEIGHTS[fontHolder[0] & 7] << 16) + FONT_ADVANCE[fontHolder[0] & 7];
			rects[0].font_w = CHAR_WIDTHS[fontHolder[0] & 7] << 16;
			rects[0].height = FONT_HEIGHTS[fontHolder[0] & 7];

			if (checkFont > 0) {
				checkFont = this.findFontCode(text, segmentStart, segmentLen);
				if (checkFont > 0) {
					rects[0].height = FONT_HEIGHTS[checkFont];
				}
			}

			if (hasThai > 0) {
				rects[0].font_h = (FONT_HEIGHTS[4] << 16) + FONT_ADVANCE[fontHolder[0] & 7];
				rects[0].font_w = CHAR_WIDTHS[4] << 16;
				rects[0].height = FONT_HEIGHTS[4];

				if ((fontHolder[0] & 7) == 3 || checkFont == 3) {
					rects[0].font_h = (FONT_HEIGHTS[4] << 17) + FONT_ADVANCE[fontHolder[0] & 7];
					rects[0].font_w = CHAR_WIDTHS[4] << 17;
					rects[0].height = FONT_HEIGHTS[4] << 1;
				}
			}

			segLen[0] = 0;
			if (findLineEnd(text, segmentStart, segmentLen, segLen) < 0) {
				int align = this.pendingAlignCode;
				if (align != ALIGN_RIGHT_CODE && align != ALIGN_CENTER_CODE) {
					segLen[0] = segmentLen;
					placeSegment(rects, text, segmentStart, segLen, fontHolder);

					outLen[0] = segLen[0];
					if (segLen[0] < segmentLen) {
						posHolder[0] = segmentStart + segLen[0];
					} else {
						fontHolder[0] = 1;
						this.pendingAlignCode = 0;
						this.cursorX = 0;
					}

					return 1;
				}
			}

			boolean more = segLen[0] > 0 ? placeSegment(rects, text, segmentStart, segLen, fontHolder) : true;

			int scanned = segLen[0];
			int remainder = segmentLen - segLen[0];

			while (more && remainder > 0) {
				int partStart = segmentStart + scanned;
				findLineEnd(text, partStart, remainder, segLen);

				if (segLen[0] == 0) {
					segLen[0] = remainder;
				}

				more = segLen[0] > 0 ? placeSegment(rects, text, partStart, segLen, fontHolder) : false;

				remainder -= segLen[0];
				scanned += segLen[0];
			}

			if (remainder > 0) {
				posHolder[0] = segmentStart + scanned;
			}

			outLen[0] = scanned;
			if (scanned >= segmentLen) {
				fontHolder[0] = 1;
				this.pendingAlignCode = 0;
				this.cursorX = 0;
			}

			return 1;
		}

		// empty line: print one blank in the small font
		char[] blank = new char[3];
		posHolder[0]++;
		blank[0] = ' ';
		blank[1] = '\u0000';

		rects[0].width = MAX_LINE_WIDTH;
		rects[0].font_h = (FONT_HEIGHTS[1] << 16) + FONT_ADVANCE[1];
		rects[0].font_w = CHAR_WIDTHS[1] << 16;
		rects[0].height = FONT_HEIGHTS[1];

		outLen[0] = CHAR_WIDTHS[1];
		segLen[0] = 1;
		placeSegment(rects, blank, 0, segLen, fontHolder);

		this.pendingAlignCode = 0;
		this.cursorX = 0;
		fontHolder[0] = 1;
		return 1;
	}

	private void appendChar(char ch) {
		appendText(new char[] { ch });
	}

	private static void logDebug(Object obj) {
		Log.d(Tag, "[" + Thread.currentThread().getStackTrace()[3].getMethodName() + "] " + obj);
	}

	private boolean queueBitmap(byte[] data, int width, int height, int flags) {

		int nextTail = this.cmdTail + 1;
		if (nextTail >= this.cmdCapacity) {
			nextTail = 0;
		}

		if (nextTail == this.cmdHead) {
			return false;
		}

		int idx = enqueueBitmap(data, width, height, flags);

		if (idx < 0) {
			return false;
		}

		this.cmdQueue[this.cmdTail] = idx;
		this.cmdTypes[this.cmdTail] = 2;
		this.cmdTail = nextTail;

		return true;
	}

	private boolean placeSegment(print.GcRect[] rects, char[] text, int start, int offset, int[] outLen, int[] fontHolder, int textWidth, int count) {
		int[] drawLen = new int[2];
		int flag;

		if (this.persianFlag) {
			flag = 0x4104;
		} else {
			flag = 0x104;
		}

		int limit;
		int bounded;
		if (rects[0].right > 0) {
			limit = rects[0].right;
			rects[0].width = limit;
			rects[0].x = 0;
			bounded = 1;
		} else {
			bounded = 0;
			limit = MAX_LINE_WIDTH;
		}

		drawLen[0] = count;
		if (rects[0].x + textWidth > limit) {
			if (bounded != 1) {

				if (rects[0].x == 0) {

					int lastLen = drawLen[0];
					while (textWidth > limit) {
						int scan = start + offset;

						int cut = trimToWordBoundary(text, scan, drawLen[0], textWidth);
						if (cut != drawLen[0]) {
							drawLen[0] = cut;
							textWidth = measureText(text, scan, drawLen, fontHolder, 0);
							lastLen = cut;
							continue;
						}

						if (cut <= 0) {
							drawLen[0] = lastLen;
							break;
						}

						cut--;
						drawLen[0] = cut;
					}

					if (textWidth < MAX_LINE_WIDTH) {
						int offX = (MAX_LINE_WIDTH - textWidth) / 2;

						rects[0].x = offX;
						rects[0].width -= offX;
					}

					rects[0].x = this.printer.drawText(rects[0], flag, text, start + offset, drawLen, fontHolder, 0);

					if (rects[0].x < MAX_LINE_WIDTH) {
						rects[0].width = MAX_LINE_WIDTH - rects[0].x;
					} else {
						rects[0].width = 0;
					}

					outLen[0] = drawLen[0] + offset;
					this.segmentWrapped = 1;
					return false;
				}

				drawLen[0] = 0;
				outLen[0] = 0;
				return false;
			}

			drawLen[0] = 0;
			outLen[0] = 0;
			rects[0].right = 0;

		} else {

			int pad = (MAX_LINE_WIDTH - textWidth) / 2;

			if (bounded == 1 && textWidth + pad >= limit) {
				drawLen[0] = 0;
				outLen[0] = 0;
				rects[0].right = 0;
				return false;
			}

			if (rects[0].x <= pad) {

				rects[0].x = pad;
				rects[0].width -= pad;
				rects[0].x = this.printer.drawText(rects[0], flag, text, start + offset, drawLen, fontHolder, 0);

				if (this.persianFlag) {
					rects[0].right = pad;
				}

				boolean fits;
				if (rects[0].x < MAX_LINE_WIDTH) {
					rects[0].width = MAX_LINE_WIDTH - rects[0].x;
					fits = true;
				} else {
					rects[0].width = 0;
					fits = false;
				}

				outLen[0] = drawLen[0] + offset;

				boolean printed = this.segmentWrapped == 1 ? false : fits;
				this.segmentWrapped = 0;
				return printed;
			}

			drawLen[0] = 0;
			outLen[0] = 0;
			rects[0].right = 0;
		}

		return false;
	}

	private boolean placeSegment(print.GcRect[] rects, char[] text, int start, int[] lenH, int[] fontH) {
		boolean printed = false;
		int len = lenH[0];
		int[] measureLen = new int[2];
		int width = rects[0].width;

		measureLen[0] = 0;
		if (width < 0) {
			return false;
		}

		// leading control codes set the font and alignment for the rest of the segment
		int scanning = 1;
		int k;
		for (k = 0; k < len; k++) {
			int p = k + start;
			switch (text[p]) {
				case Unicode_FontS0:
					fontH[0] &= ~0xffff;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_ADVANCE[0];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_ADVANCE[0];
					break;

				case Unicode_FontS1:
					fontH[0] &= ~0xffff;
					fontH[0]++;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_ADVANCE[1];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_ADVANCE[1];
					break;

				case Unicode_FontS2:
					fontH[0] &= ~0xffff;
					fontH[0] += 2;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_ADVANCE[2];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_ADVANCE[2];
					break;

				case Unicode_FontS3:
					fontH[0] &= ~0xffff;
					fontH[0] += 3;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_ADVANCE[3];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_ADVANCE[3];
					break;

				case Unicode_FontS4:
					fontH[0] &= ~0xffff;
					fontH[0] += 5;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_ADVANCE[5];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_ADVANCE[5];
					break;

				case Unicode_FontS5:
					fontH[0] &= ~0xffff;
					fontH[0] += 6;
					rects[0].font_h &= ~0xffff;
					rects[0].font_h += FONT_ADVANCE[6];
					rects[0].font_w &= ~0xffff;
					rects[0].font_w += FONT_ADVANCE[6];
					break;

				case FONT_KEEP_CODE:
					break;

				case ALIGN_CENTER_CODE:
				case ALIGN_RIGHT_CODE:
					this.pendingAlignCode = text[p];
					break;

				case '\u02fb':
				case '\u02fc':
				case '\u02fd': {
					char code = text[p];
					fontH[0] &= 0xffff;
					fontH[0] = code << 16 & ~0xffff | fontH[0];
					break;
				}

				default:
					scanning = 0;
					break;
			}

			if (scanning == 0) {
				break;
			}
		}

		if (k < len) {
			measureLen[0] = len - k;
			int textWidth = measureText(text, k + start, measureLen, fontH, 0);
			int align = this.pendingAlignCode;

			if (this.persianFlag) {
				if (align == ALIGN_RIGHT_CODE) {
					align = 0;
				} else if (align != ALIGN_CENTER_CODE) {
					align = ALIGN_RIGHT_CODE;
				}
			} else {
				rects[0].right = 0;
			}

			if (align == ALIGN_CENTER_CODE) {
				printed = this.alignMid > 0
						? placeSegmentCentered(rects, text, start, k, lenH, fontH, textWidth, measureLen[0])
						: placeSegment(rects, text, start, k, lenH, fontH, textWidth, measureLen[0]);
			} else {
				this.segmentWrapped = 0;
				printed = align == ALIGN_RIGHT_CODE
						? this.alignRight > 0
								? placeSegmentRightWrap(rects, text, start, k, lenH, fontH, textWidth, measureLen[0])
								: placeSegmentRight(rects, text, start, k, lenH, fontH, textWidth, measureLen[0])
						: placeSegmentLeft(rects, text, start, k, lenH, fontH, textWidth, measureLen[0]);
			}
		}

		return printed;
	}

	private int enqueueBitmap(byte[] data, int width, int height, int flags) {
		int next = this.bmpTail + 1;
		if (next >= this.bmpCapacity) {
			next = 0;
		}

		int idx;
		if (this.bmpHead != next) {
			idx = this.bmpTail;
			this.bitmapQueue[idx] = data;
			this.bitmapWidths[idx] = width;
			this.bitmapHeights[idx] = height;
			this.bitmapFlags[idx] = flags;
			this.bmpTail = next;
		} else {
			idx = -1;
		}

		return idx;
	}

	// returns the length up to the first space, '?' or punctuation not inside a number, or -1
	private int findWordEnd(char[] text, int start, int length) {
		if (length > 0) {
			int i = 0;
			int inDigits = 0;
			for (; i < length; i++) {
				int pos = start + i;
				char c = text[pos];
				if (c == ' ' || c == '?') {
					break;
				}

				if (c != ',' && c != '.') {
					inDigits = c >= '0' && c <= '9' ? 1 : 0;
				} else {
					if (inDigits <= 0 || i + 1 >= length) {
						break;
					}

					pos++;
					char next = text[pos];
					if (next < '0' || next > '9') {
						break;
					}
				}
			}

			if (i != length) {
				return i;
			}
		}

		return -1;
	}

	private boolean placeSegmentCentered(print.GcRect[] rects, char[] text, int start, int offset, int[] outLen, int[] fontH, int textWidth, int count) {
		int[] drawLen = new int[2];
		int flag;

		if (this.persianFlag) {
			flag = 0x4104;
		} else {
			flag = 0x104;
		}

		boolean continueWrap = false;
		int limit;
		int bounded;
		if (rects[0].right > 0) {
			limit = rects[0].right;
			rects[0].width = limit;
			rects[0].x = 0;
			bounded = 1;
		} else {
			limit = MAX_LINE_WIDTH;
			bounded = 0;
		}

		drawLen[0] = count;
		if (rects[0].x + textWidth > limit) {
			if (bounded != 1) {
				int lastPos = drawLen[0];

				while (rects[0].x + textWidth > MAX_LINE_WIDTH) {
					int breakIdx = start + offset;
					int trimmed = trimToWordBoundary(text, breakIdx, drawLen[0], rects[0].x + textWidth);

					if (trimmed != drawLen[0]) {
						if (trimmed > 128) {
							drawLen[0] = trimmed;
							lastPos = trimmed;
							continue;
						}

						drawLen[0] = trimmed;
						textWidth = measureText(text, breakIdx, drawLen, fontH, 0);
						lastPos = trimmed;
						continueWrap = false;
						continue;
					}

					if (trimmed <= 0) {
						drawLen[0] = lastPos;
						break;
					}

					trimmed--;
					drawLen[0] = trimmed;
				}

				if (rects[0].x > 0) {
					this.cursorX = rects[0].x;
				} else if (textWidth < MAX_LINE_WIDTH) {
					int pad = (MAX_LINE_WIDTH - textWidth) / 2;
					rects[0].x = pad;
					rects[0].width -= pad;
				}

				rects[0].x = this.printer.drawText(rects[0], flag, text, start + offset, drawLen, fontH, 0);

				if (rects[0].x < MAX_LINE_WIDTH) {
					rects[0].width = MAX_LINE_WIDTH - rects[0].x;
				} else {
					rects[0].width = 0;
				}

				outLen[0] = drawLen[0] + offset;
				this.segmentWrapped = 1;
				return continueWrap;
			}

			drawLen[0] = 0;
			outLen[0] = 0;
			rects[0].right = 0;
		} else {
			int pad = (MAX_LINE_WIDTH - textWidth) / 2;

			if (bounded == 1 && textWidth + pad >= limit) {
				outLen[0] = 0;
				rects[0].right = 0;
			} else {
				if (rects[0].x == 0) {
					rects[0].x = pad;
					rects[0].width -= pad;
				}

				int savedStart = rects[0].x;
				rects[0].x = this.printer.drawText(rects[0], flag, text, start + offset, drawLen, fontH, 0);

				if (this.persianFlag) {
					rects[0].right = savedStart;
				}

				boolean fits;
				if (rects[0].x < MAX_LINE_WIDTH) {
					rects[0].width = MAX_LINE_WIDTH - rects[0].x;
					fits = true;
				} else {
					rects[0].width = 0;
					fits = false;
				}

				outLen[0] = drawLen[0] + offset;
				continueWrap = this.segmentWrapped == 1 ? false : fits;
				this.segmentWrapped = 0;

				if (this.leadingWrap <= 0) {
					return continueWrap;
				}

				this.leadingWrap = 0;
			}

			continueWrap = false;
		}

		return continueWrap;
	}

	private boolean queueString(char[] text, int length, int flags) {
		int next = this.cmdTail + 1;
		if (next >= this.cmdCapacity) {
			next = 0;
		}

		if (next == this.cmdHead) {
			return false;
		}

		int idx = storeString(text, length, flags);

		if (idx < 0) {
			return false;
		}

		this.cmdQueue[this.cmdTail] = idx;
		this.cmdTypes[this.cmdTail] = 1;
		this.cmdTail = next;

		return true;
	}

	private boolean placeSegmentRight(print.GcRect[] rects, char[] text, int start, int offset, int[] outLen, int[] fontH, int textW, int count) {
		int[] drawLen = new int[2];
		int flag;

		if (this.persianFlag) {
			flag = 0x4110;
		} else {
			flag = 0x110;
		}

		boolean result = false;
		int limit;
		int bounded;

		if (rects[0].right > 0) {
			limit = rects[0].right;
			rects[0].width = limit;
			rects[0].x = 0;
			bounded = 1;
		} else {
			limit = MAX_LINE_WIDTH;
			bounded = 0;
		}

		drawLen[0] = count;

		if (rects[0].x + textW > limit) {
			if (bounded == 1) {
				outLen[0] = 0;
				rects[0].right = 0;
			} else if (textW < limit) {
				drawLen[0] = 0;
				outLen[0] = 0;
				rects[0].right = 0;
			} else {
				if (rects[0].x <= 0) {
					int[] partLen = new int[2];
					int[] usedLen = new int[2];
					int breakStart = start + offset;
					partLen[0] = 0;
					usedLen[0] = 0;
					int prevWidth = 0;
					int usedWidth = 0;

					// take whole words from the left as long as they fit
					while (usedWidth + rects[0].x < MAX_LINE_WIDTH && drawLen[0] > usedLen[0]) {
						usedLen[0] += partLen[0];
						int segStart = breakStart + usedLen[0];
						partLen[0] = findWordEnd(text, segStart, drawLen[0] - usedLen[0]);

						if (partLen[0] >= 0) {
							partLen[0]++;
							int nextWidth = usedWidth + measureText(text, segStart, partLen, fontH, 0);
							if (textW - nextWidth >= 0) {
								prevWidth = usedWidth;
								usedWidth = nextWidth;
								continue;
							}
						}

						prevWidth = usedWidth;
						break;
					}

					if (usedLen[0] > 0) {
						rects[0].x = MAX_LINE_WIDTH - prevWidth;
						drawLen[0] = usedLen[0];

						while (usedLen[0] > 0 && text[breakStart + usedLen[0] - 1] == ' ') {
							usedLen[0]--;
							rects[0].x += CHAR_WIDTHS[fontH[0] & 7];
						}

						if (usedLen[0] > 0) {
							rects[0].x = this.printer.drawText(rects[0], flag, text, breakStart, usedLen, fontH, 0);
						}

						usedLen[0] = drawLen[0];
						drawLen[0] = usedLen[0];

						if (rects[0].x < MAX_LINE_WIDTH) {
							rects[0].width = MAX_LINE_WIDTH - rects[0].x;
						} else {
							rects[0].width = 0;
						}

						outLen[0] = drawLen[0] + offset;
					} else {
						if (rects[0].x != 0) {
							while (textW > MAX_LINE_WIDTH) {
								textW -= MAX_LINE_WIDTH;
							}

							if (rects[0].x + textW < MAX_LINE_WIDTH) {
								rects[0].x = MAX_LINE_WIDTH - textW;
								rects[0].x = this.printer.drawText(rects[0], flag, text, breakStart, drawLen, fontH, 0);
								outLen[0] = drawLen[0] + offset;
								return false;
							}

							outLen[0] = 0;
							return false;
						}

						rects[0].x = this.printer.drawText(rects[0], flag, text, breakStart, drawLen, fontH, 0);
						outLen[0] = drawLen[0] + offset;
					}

					return false;
				}

				drawLen[0] = 0;
				outLen[0] = 0;
				rects[0].right = 0;
			}
		} else {
			int alignX = rects[0].x = MAX_LINE_WIDTH - textW;

			rects[0].width = textW;
			rects[0].x = this.printer.drawText(rects[0], flag, text, start + offset, drawLen, fontH, 0);

			if (rects[0].x < MAX_LINE_WIDTH) {
				rects[0].width = MAX_LINE_WIDTH - rects[0].x;
			} else {
				rects[0].width = 0;
			}

			if (this.persianFlag) {
				rects[0].right = alignX;
				result = true;
			} else {
				result = false;
			}

			outLen[0] = drawLen[0] + offset;
		}

		return result;
	}

	private int storeString(char[] text, int length, int mode) {
		int next = this.strTail + 1;
		if (next >= this.strCapacity) {
			next = 0;
		}

		int idx;
		if (this.strHead != next) {
			char[] substr = new char[length];
			CharUtil.copy(substr, text, length);

			this.stringQueue[this.strTail] = String.valueOf(substr);
			this.stringCodes[this.strTail] = mode;

			idx = this.strTail;
			this.strTail = next;
		} else {
			idx = -1;
		}

		return idx;
	}

	private boolean placeSegmentRightWrap(print.GcRect[] rects, char[] text, int start, int offset, int[] outLen, int[] fontH, int textW, int count) {
		int[] drawLen = new int[2];
		int flag;

		if (this.persianFlag) {
			flag = 0x4110;
		} else {
			flag = 0x110;
		}

		boolean result = false;
		int limit;
		int bounded;

		if (rects[0].right > 0) {
			limit = rects[0].right;
			rects[0].width = limit;
			rects[0].x = 0;
			bounded = 1;
		} else {
			limit = MAX_LINE_WIDTH;
			bounded = 0;
		}

		drawLen[0] = count;

		if (rects[0].x + textW > limit) {
			if (bounded == 1) {
				outLen[0] = 0;
				rects[0].right = 0;
			} else {
				if (textW >= limit) {
					int[] partLen = new int[2];
					int[] usedLen = new int[2];
					int breakStart = start + offset;
					partLen[0] = 0;
					usedLen[0] = 0;
					int prevWidth = 0;
					int usedWidth = 0;

					// take whole words from the left as long as they fit
					while (usedWidth + rects[0].x < MAX_LINE_WIDTH && drawLen[0] > usedLen[0]) {
						usedLen[0] += partLen[0];
						int segStart = breakStart + usedLen[0];
						partLen[0] = findWordEnd(text, segStart, drawLen[0] - usedLen[0]);

						if (partLen[0] >= 0) {
							partLen[0]++;
							int nextWidth = usedWidth + measureText(text, segStart, partLen, fontH, 0);
							if (textW - nextWidth >= 0) {
								prevWidth = usedWidth;
								usedWidth = nextWidth;
								continue;
							}
						}

						prevWidth = usedWidth;
						break;
					}

					if (usedLen[0] > 0) {
						rects[0].x = MAX_LINE_WIDTH - prevWidth;
						drawLen[0] = usedLen[0];

						while (usedLen[0] > 0 && text[breakStart + usedLen[0] - 1] == ' ') {
							usedLen[0]--;
							rects[0].x += CHAR_WIDTHS[fontH[0] & 7];
						}

						if (usedLen[0] > 0) {
							rects[0].x = this.printer.drawText(rects[0], flag, text, breakStart, usedLen, fontH, 0);
						}

						usedLen[0] = drawLen[0];
						drawLen[0] = usedLen[0];

						if (rects[0].x < MAX_LINE_WIDTH) {
							rects[0].width = MAX_LINE_WIDTH - rects[0].x;
						} else {
							rects[0].width = 0;
						}

						outLen[0] = drawLen[0] + offset;
					} else {
						if (rects[0].x != 0) {
							while (textW > MAX_LINE_WIDTH) {
								textW -= MAX_LINE_WIDTH;
							}

							if (rects[0].x + textW < MAX_LINE_WIDTH) {
								rects[0].x = MAX_LINE_WIDTH - textW;
								rects[0].x = this.printer.drawText(rects[0], flag, text, breakStart, drawLen, fontH, 0);
								outLen[0] = drawLen[0] + offset;
								return false;
							}

							outLen[0] = 0;
							return false;
						}

						rects[0].x = this.printer.drawText(rects[0], flag, text, breakStart, drawLen, fontH, 0);
						outLen[0] = drawLen[0] + offset;
					}

					return false;
				}

				drawLen[0] = 0;
				outLen[0] = 0;
				rects[0].right = 0;
			}
		} else {
			int alignX = rects[0].x = MAX_LINE_WIDTH - textW;

			rects[0].width = textW;
			rects[0].x = this.printer.drawText(rects[0], flag, text, start + offset, drawLen, fontH, 0);

			if (rects[0].x < MAX_LINE_WIDTH) {
				rects[0].width = MAX_LINE_WIDTH - rects[0].x;
			} else {
				rects[0].width = 0;
			}

			if (this.persianFlag) {
				rects[0].right = alignX;
				result = true;
			} else {
				result = false;
			}

			outLen[0] = drawLen[0] + offset;
		}

		return result;
	}

	private void setPrinterState(int state) {
		this.printer.setPower(state);
	}

	private boolean placeSegmentLeft(print.GcRect[] rects, char[] text, int start, int offset, int[] outLen, int[] fontH, int textW, int count) {
		int[] drawLen = new int[2];
		int flag;

		if (this.persianFlag) {
			flag = 0x4114;
		} else {
			flag = 0x114;
		}

		boolean result = false;
		int pageWidth;
		int bounded;
		boolean continueScan;

		if (rects[0].right > 0) {
			pageWidth = rects[0].right;
			rects[0].width = pageWidth;
			rects[0].x = 0;
			bounded = 1;
			continueScan = false;
		} else {
			pageWidth = MAX_LINE_WIDTH;
			bounded = 0;
			continueScan = true;
		}

		drawLen[0] = count;

		if (textW + rects[0].x > pageWidth) {
			int lastLen = drawLen[0];
			if (bounded != 1) {
				while (rects[0].x + textW > MAX_LINE_WIDTH) {
					int breakStart = offset + start;

					int cut = trimToWordBoundary(text, breakStart, drawLen[0], textW);
					if (cut != drawLen[0]) {
						drawLen[0] = cut;
						if (drawLen[0] > 32) {
							lastLen = cut;
							continue;
						}

						textW = measureText(text, breakStart, drawLen, fontH, MAX_LINE_WIDTH);
						lastLen = cut;
						result = false;
						continue;
					}

					if (cut <= 0) {
						drawLen[0] = lastLen;
						break;
					}

					cut--;
					drawLen[0] = cut;
				}

				rects[0].x = this.printer.drawText(rects[0], flag, text, offset + start, drawLen, fontH, 0);

				if (rects[0].x < MAX_LINE_WIDTH) {
					rects[0].width = MAX_LINE_WIDTH - rects[0].x;
				} else {
					rects[0].width = 0;
				}

				outLen[0] = drawLen[0] + offset;
				return result;
			}

			drawLen[0] = 0;
			outLen[0] = 0;
			rects[0].right = 0;
		} else {
			result = false;
			rects[0].x = this.printer.drawText(rects[0], flag, text, offset + start, drawLen, fontH, 0);

			if (rects[0].x < MAX_LINE_WIDTH) {
				rects[0].width = MAX_LINE_WIDTH - rects[0].x;
			} else {
				rects[0].width = 0;
			}

			outLen[0] = drawLen[0] + offset;
			if (bounded != 1) {
				result = continueScan;
			}
		}

		return result;
	}

	final boolean waitMillis(int totalMs) {
		int slice = totalMs / 10;
		if (totalMs > 0 && slice < 1) {
			slice = 1;
		} else {
			totalMs = 10;
		}

		for (int i = 0; i < slice; ++i) {
			try {
				Thread.sleep(totalMs);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			if (!this.running || this.freed) {
				return false;
			}
		}

		return true;
	}

	private void runStateMachine(int selectMode) {
		int pendingTime = this.pendingDelay;
		int step = this.stepState;
		int waitTime = 30;
		int chunks = 0;

		stepDone: {
			if (step != 0) {
				if (step != 1) {
					if (step != 2) {
						if (step != 3) {
							if (step == 4) {
								this.waitCounter = 0;
								int printState = this.printer.getPrintState();
								if (printState > 0) {
									if (printState != 1) {
										if (printState == 2) {
											this.stepState = 3;
											waitTime = 100;
											break stepDone;
										}

										this.errorCount = 101;
										ClosePrnDev();
										setPrinterState(0);
										this.delayMs = 300;
										waitTime = 0;
										break stepDone;
									}

									if (this.jobStarted) {
										this.stepState = 10;
									} else {
										this.stepState = 9;
									}
								}

								waitTime = 5;
								break stepDone;
							}

							switch (step) {
								case 9:
									this.printer.feedLine();
									this.stepState++;
									if (this.strPos[0] >= this.pendingStrLen && selectMode != 1) {
										this.pageDone = 1;
									}
									break stepDone;

								case 10:
									this.stepState = 2;
									if (this.pageDone == 1) {
										this.stepIndex++;
									}

									this.pageDone = 0;

									if (this.stepIndex >= this.stepCount) {
										this.statusRetries = 0;
										this.stepState = 11;
										this.stepIndex = this.stepCount - 1;
										this.pageDone = 1;
										break stepDone;
									}

									this.lineIndexHolder[0] = 0;
									break stepDone;

								case 11:
									this.currentBitmap = null;

									if (prepareJob()) {
										this.bitmapRowPos = 0;
										this.strPos[0] = 0;
										this.pendingAlignCode = 0;
										this.cursorX = 0;
										this.lineFont[0] = 1;
										this.stepState = 2;
										this.statusRetries = 0;
										this.pageDone = 0;
										this.stepIndex = 0;
										waitTime = 1;
										break stepDone;
									}

									if ((this.printer.readStatus(1) & 0x80) > 0) {
										int retries = this.statusRetries;
										if (retries < 60) {
											this.statusRetries = retries + 1;
											waitTime = 110;
											break stepDone;
										}
									}

									ClosePrnDev();
									setPrinterState(0);
									this.strPos[0] = 0;
									this.langSetFlag = 0;
									this.pageDone = 0;
									this.stepIndex = 0;
									this.statusRetries = 0;
									this.stepState = 0;
									this.lineFont[0] = 1;
									this.pendingAlignCode = 0;
									this.cursorX = 0;
									this.jobState = 2;
									this.currentMode = 0;
									this.lineIndexHolder[0] = 0;
									this.pendingChars = null;
									this.currentBitmap = null;
									sendStateMessage(GC_MSG_FINISH);
									waitTime = 0;
									break stepDone;

								default:
									this.stepState = 0;
									break;
							}
						} else {
							int statusRegister = this.printer.readStatus(1);
							if (statusRegister < 0) {
								statusRegister = this.printer.readStatus(1);
							}

							if (statusRegister < 0) {
								ClosePrnDev();
								this.delayMs = 100;
								pendingTime = 0;
							} else if ((statusRegister & 0x10) > 0) {
								this.waitCounter = 5;
								sendStateMessage(GC_MSG_PAPER);
								this.printerStatusCode = GC_MSG_PAPER;
								pendingTime = 2000;
							} else if ((statusRegister & 0x40) <= 0) {
								statusRegister = 0;
								pendingTime = 5;
							} else {
								sendStateMessage(GC_MSG_HOT);
								this.printerStatusCode = GC_MSG_HOT;
								pendingTime = 2000;
							}

							if ((statusRegister & 0xdf) == 0) {
								if (this.printerStatusCode == 0) {
									this.stepState++;
									waitTime = 100;
									break stepDone;
								}

								int remaining = this.waitCounter;
								if (remaining <= 0) {
									sendStateMessage(GC_MSG_NORMAL);
									this.printerStatusCode = 0;
									this.stepState++;
									waitTime = 100;
									break stepDone;
								}

								this.waitCounter = remaining - 1;
							}
						}
					} else {
						if (getDefaultFont() == 1) {
							this.lineFont[0] = 0xfffc & this.lineFont[0];
							this.lineFont[0] += 3;
						} else if (getDefaultFont() == 2) {
							this.lineFont[0] = 0xfffc & this.lineFont[0];
						} else if (getDefaultFont() == 3) {
							this.lineFont[0] = 0xfffc & this.lineFont[0];
							this.lineFont[0] += 2;
						}

						this.waitCounter = 0;

						if (selectMode != 0) {
							if (selectMode != 1) {
								if (selectMode != 2) {
									if (selectMode == 3) {
										this.jobStarted = false;
										if (layoutLine(this.pendingChars, this.strPos, this.pendingStrLen, this.lineFont, this.lineIndexHolder) > 0) {
											this.stepState++;
											break stepDone;
										}

										this.pageDone = 1;
										this.strPos[0] = this.pendingStrLen;
										this.stepState = 10;
										this.lineFont[0] = 1;
										this.pendingAlignCode = 0;
										this.cursorX = 0;
										break stepDone;
									}

									if (selectMode == 4) {
										// the first char holds the number of lines still to feed
										char[] chars = this.pendingChars;
										int lines;
										if (chars != null && (lines = chars[0] & 0xff) > 1) {
											this.printer.feedLine();
											lines--;
											this.pendingChars[0] = (char) lines;
										} else {
											this.printer.feedLine();
											this.stepState = 10;
											this.pageDone = 1;
										}

										waitTime = 5;
										break stepDone;
									}

									this.stepState = 10;
									this.pageDone = 1;
								} else {
									int statusRegister = this.printer.readStatus(1);
									if (statusRegister < 0) {
										statusRegister = this.printer.readStatus(1);
									}

									if (statusRegister < 0 || (statusRegister & 0x40) <= 0) {
										statusRegister = 0;
										pendingTime = 5;
									} else {
										sendStateMessage(GC_MSG_HOT);
										this.printerStatusCode = GC_MSG_HOT;
										pendingTime = 2000;
									}

									if ((statusRegister & 0xdf) == 0) {
										if (this.printerStatusCode != 0) {
											sendStateMessage(GC_MSG_NORMAL);
											this.printerStatusCode = 0;
										}

										this.printer.feedLine();
										this.stepState = 10;
										this.pageDone = 1;
										break stepDone;
									}
								}
							} else {
								int statusRegister = this.printer.readStatus(1);
								if (statusRegister < 0) {
									statusRegister = this.printer.readStatus(1);
								}

								if (statusRegister < 0) {
									statusRegister = 0;
									pendingTime = 5;
								} else if ((statusRegister & 0x40) > 0) {
									sendStateMessage(GC_MSG_HOT);
									this.printerStatusCode = GC_MSG_HOT;
									pendingTime = 2000;
								} else {
									pendingTime = 5;
								}

								if ((statusRegister & 0x20) != 0) {
									if ((statusRegister & 0xdf) == 0) {
										if (this.printerStatusCode != 0) {
											sendStateMessage(GC_MSG_NORMAL);
											this.printerStatusCode = 0;
										}
										break stepDone;
									}
								} else if (!((statusRegister & 0x40) > 0 && (statusRegister & 0x80) > 0)) {
									if (this.printerStatusCode != 0) {
										sendStateMessage(GC_MSG_NORMAL);
										this.printerStatusCode = 0;
									}

									this.stepState = 10;
									this.pageDone = 1;
									break stepDone;
								}
							}
						} else {
							this.jobStarted = true;
							if (this.currentBitmap != null) {
								int rowsTotal = this.bitmapRows;
								int width = this.bitmapWidth;
								char[] dots = new char[width * 3];

								if (this.bitmapRowPos < rowsTotal) {
									int dstIndex = 0;
									int printedRows = 0;

									// up to three bands of 8 rows per call
									while (chunks < 3) {
										int rowPos = this.bitmapRowPos;
										if (rowPos >= rowsTotal) {
											break;
										}

										int rows = packBitmapRow(this.currentBitmap, width, rowsTotal, dots, dstIndex, rowPos);
										if (rows < 1) {
											break;
										}

										this.bitmapRowPos += rows;
										dstIndex += width;
										chunks++;
										printedRows += rows;
									}

									this.printer.printDots(0, 0, width, printedRows, dots);
								} else {
									this.pageDone = 1;
								}
							}

							this.stepState++;
						}
					}

					waitTime = pendingTime;
					break stepDone;
				}
			} else {
				this.stepState = step + 1;
			}

			if (this.printer.checkReady(0) >= 0) {
				this.printer.setSpeed(0, GcGetSpeed());
				this.printer.setDensity(0, GcGetDensity());
				this.stepState++;
				waitTime = 20;
			} else {
				waitTime = 100;
			}
		}

		if (waitTime != 0) {
			if (waitTime > 100) {
				this.nextDelayMs = waitTime;
			} else {
				this.nextDelayMs = 1;
			}
		}
	}

	private char fontCharFor(int font) {
		if (font == GC_FONT_Medium) {
			return Unicode_FontS2;
		}

		if (font == GC_FONT_Big) {
			return Unicode_FontS3;
		}

		if (font == GC_FONT_DoubleHeight) {
			return Unicode_FontS4;
		}

		if (font == GC_FONT_DoubleWidth) {
			return Unicode_FontS5;
		}

		return Unicode_FontS1;
	}

	private boolean dequeueBitmap(int code) {

		int head = this.bmpHead;
		if (head == this.bmpTail) {
			return false;
		}

		if (this.bitmapQueue[head] == null) {
			return false;
		}

		if (head != code) {
			return false;
		}

		this.currentBitmap = this.bitmapQueue[head];
		this.bitmapWidth = this.bitmapWidths[head];
		this.bitmapRows = this.bitmapHeights[head];
		this.bitmapQueue[head] = null;
		this.currentKind = this.bitmapFlags[head];

		this.bmpHead = head + 1;

		if (this.bmpHead >= this.bmpCapacity) {
			this.bmpHead = 0;
		}

		return true;
	}

	private boolean dequeueString(int code) {

		int head = this.strHead;
		if (head == this.strTail) {
			return false;
		}

		if (this.stringQueue[head] == null) {
			return false;
		}

		if (head != code) {
			return false;
		}

		this.pendingChars = this.stringQueue[head].toCharArray();
		this.pendingStrLen = this.pendingChars.length;

		this.currentKind = this.stringCodes[this.strHead];
		this.stringQueue[this.strHead] = null;

		this.strHead = this.strHead + 1;

		if (this.strHead >= this.strCapacity) {
			this.strHead = 0;
		}

		return true;
	}

	final void checkPrinterStatus() {

		if (this.errorCount > 100) {
			setPrinterState(1);
			this.errorCount = 0;
			this.delayMs = 200;
			return;
		}

		if (this.OpenPrnDev() >= 0) {
			int r = this.printer.getPaperStatus();

			if (r >= 0 && r <= 1) {
				if (this.printer.checkReady(0) >= 0) {
					this.printer.setSpeed(0, this.GcGetSpeed());
					this.printer.setDensity(0, this.GcGetDensity());
				}
				this.nextDelayMs = 100;
			} else {
				this.delayMs = 100;
				this.errorCount++;
				if (this.errorCount > 10) {
					this.errorCount = 101;
					ClosePrnDev();
					setPrinterState(0);
					this.delayMs = 300;
				}
			}

		} else {
			ClosePrnDev();
			this.delayMs = 100;
		}
	}

	private void sendStateMessage(int mode) {

		if (this.mHandler == null) {
			return;
		}

		Message message = this.mHandler.obtainMessage();
		message.what = mode;
		this.mHandler.sendMessage(message);
	}

	final void pollPrinter() {
		int jobStatus = this.jobState;
		int next;

		if (jobStatus != 0) {
			if (jobStatus == 2) {
				return;
			}

			if (jobStatus == 3) {
				int kind = this.currentKind;
				runStateMachine(kind == 0 ? BITMAP_FEED_STEPS[this.stepIndex]
						: kind == 1 ? BITMAP_STEPS[this.stepIndex]
								: kind == 4 ? WALK_STEPS[this.stepIndex]
										: kind == 3 ? TEXT_STEPS[this.stepIndex] : TEXT_FEED_STEPS[this.stepIndex]);
				return;
			}

			if (jobStatus != 4) {
				return;
			}

			if (this.stepState == 0) {
				if (this.feedLines > 0) {
					for (int i = 0; i < this.feedLines; i++) {
						this.printer.feedLine();
					}
					this.feedLines = 0;
				} else {
					this.printer.feedLine();
					this.printer.feedLine();
					this.printer.feedLine();
				}
				this.nextDelayMs = 100;
				this.stepState++;
				this.statusRetries = 0;
				return;
			}

			int retries;
			if ((this.printer.readStatus(1) & 0x80) <= 0 || (retries = this.statusRetries) >= 60) {
				this.pageDone = 0;
				this.stepIndex = 0;
				this.statusRetries = 0;
				this.stepState = 0;
				this.lineFont[0] = 1;
				this.pendingAlignCode = 0;
				this.cursorX = 0;
				this.jobState = 2;
				this.currentMode = 0;
				this.lineIndexHolder[0] = 0;
				ClosePrnDev();
				setPrinterState(0);
				return;
			}

			this.statusRetries = retries + 1;
			next = 110;
		} else {
			this.stepState = 0;
			this.jobState = 2;
			this.currentMode = 0;
			next = 200;
		}

		this.nextDelayMs = next;
	}

	private void setCurrentMode(int mode) {

		this.currentMode = mode;
	}

	private void resetQueues() {
		this.cmdHead = 0;
		this.cmdTail = 0;

		for (int i = 0; i < this.cmdCapacity; i++) {
			this.cmdQueue[i] = 0;
			this.cmdTypes[i] = 0;
		}

		resetStringQueue();
		resetBitmapQueue();
	}

	private boolean dequeueNext() {
		boolean resultFound;
		do {
			resultFound = dequeueOne();
		} while (!resultFound && this.cmdHead != this.cmdTail);
		return resultFound;
	}

	private boolean dequeueOne() {
		int head = this.cmdHead;

		if (head == this.cmdTail) {
			return false;
		}

		int type = this.cmdTypes[head];
		if (type != 1 && type != 2) {
			this.cmdTypes[head] = 0;
			this.cmdHead = head + 1;

			if (this.cmdHead >= this.cmdCapacity) {
				this.cmdHead = 0;
			}

			return false;
		}

		int idx = this.cmdQueue[this.cmdHead];
		this.cmdTypes[this.cmdHead] = 0;
		this.cmdHead = this.cmdHead + 1;

		if (this.cmdHead >= this.cmdCapacity) {
			this.cmdHead = 0;
		}

		return type == 1 ? dequeueString(idx) : dequeueBitmap(idx);
	}

	private synchronized boolean prepareJob() {
		this.currentBitmap = null;
		this.pendingChars = null;

		if (!dequeueNext()) {
			return false;
		}

		if (this.currentBitmap != null) {
			this.stepCount = this.currentKind == 0 ? BITMAP_FEED_STEPS.length : BITMAP_STEPS.length;
			return true;
		}

		if (this.pendingChars != null) {
			boolean bPersianlang;

			if (this.printer.getLanguageMode() == 1) {
				char[] chars = this.pendingChars;
				int len = this.pendingStrLen;

				if (this.printer.checkShaping(1, chars, 0, len) > 0) {
					char[] reorderedBuf = new char[this.pendingStrLen];

					this.pendingStrLen = this.printer.shapeText(chars, len, reorderedBuf);
					this.pendingChars = reorderedBuf;

					bPersianlang = this.printer.isRightToLeft();
					this.persianFlag = bPersianlang;
				} else {
					bPersianlang = false;
				}
			} else {
				bPersianlang = false;
			}

			if (this.arabMode == GC_ARAB_MODE_ON) {
				this.persianFlag = true;
			} else if (this.arabMode == GC_ARAB_MODE_OFF) {
				this.persianFlag = false;
			}

			if (this.currentKind == 2) {
				this.stepCount = TEXT_FEED_STEPS.length;
			} else if (this.currentKind == 4) {
				this.stepCount = WALK_STEPS.length;
			} else {
				this.persianFlag = bPersianlang;
				if (this.arabMode == GC_ARAB_MODE_ON) {
					this.persianFlag = true;
				} else if (this.arabMode == GC_ARAB_MODE_OFF) {
					this.persianFlag = false;
				}

				this.stepCount = TEXT_STEPS.length;
			}

			return true;
		}

		return false;
	}

	private void resetBitmapQueue() {

		this.bmpHead = 0;
		this.bmpTail = 0;

		for (int i = 0; i < this.bmpCapacity; i++) {
			this.bitmapQueue[i] = null;
			this.bitmapHeights[i] = 0;
			this.bitmapWidths[i] = 0;
			this.bitmapFlags[i] = 0;
		}
	}

	private void resetStringQueue() {
		this.strTail = 0;
		this.strHead = 0;

		for (int i = 0; i < this.strCapacity; i++) {
			this.stringQueue[i] = null;
			this.stringCodes[i] = 0;
		}
	}

	private int getDefaultFont() {
		return defaultFont;
	}

	public void GCPRNFree() {

		this.GcPRNFree();
	}

	public int GCPRNInit() {
		return this.GcPRNInit();
	}

	public int GCWalkPaper() {
		return this.GcWalkPaper(1);
	}

	public int GCWalkPaper(int iSmallLines) {
		return this.GcWalkPaper(iSmallLines);
	}

	public int GcDrawBarcode(char[] text, int align) {
		if (this.printThread == null) {
			return 0;
		}

		if (text != null) {
			appendText(text);
			if (align == GC_ALIGN_Center) {
				appendChar(ALIGN_CENTER_CODE);
			} else if (align == GC_ALIGN_Right) {
				appendChar(ALIGN_RIGHT_CODE);
			}
			appendChar(BARCODE_CODE);
			return text.length;
		}

		return 0;
	}

	public int GcDrawText(char[] cLeft, int iLeftFont, char[] cCenter, int iCenterFont, char[] cRight, int iRightFont) {
		int iRet;
		char font;
		if (this.printThread == null) {
			return 0;
		}
		if (cLeft != null) {
			if (iLeftFont > GC_FONT_Small) {
				appendChar(fontCharFor(iLeftFont));
			}
			iRet = appendText(cLeft);
		} else {
			iRet = 0;
		}
		if (cCenter != null) {
			font = fontCharFor(iCenterFont);
			appendChar(ALIGN_CENTER_CODE);
			appendChar(font);
			iRet += appendText(cCenter);
		}
		if (cRight != null) {
			font = fontCharFor(iRightFont);
			appendChar(ALIGN_RIGHT_CODE);
			appendChar(font);
			iRet += appendText(cRight);
		}
		if (iRet > 0) {
			if (this.textLength[0] > 0) {
				char lastDraw = this.textBuffer[this.textLength[0] - 1];
				if (lastDraw != '\r' && lastDraw != '\n') {
					appendChar('\r');
				}
			}
		}

		return iRet;
	}

	public int GcGetDensity() {
		return this.density;
	}

	public synchronized String GcGetJniVer() {
		if (this.GcGetPrnStatus() == GC_PRN_BUSY) {
			return "";
		}
		GcPrnStart();

		char[] data = this.printer.getJniVersion();

		if (data == null) {
			return "";
		}

		return String.valueOf(data);
	}

	public synchronized String GcGetPrinterVer() {
		if (GcGetPrnStatus() == GC_PRN_BUSY) {
			return "";
		}
		GcPrnStart();
		char[] data = this.printer.getPrinterVersion();
		if (data == null) {
			return "";
		}

		return String.valueOf(data);
	}

	public synchronized int GcGetPrnMissPaperStaus() {

		if (this.printThread == null) {
			return 0;
		}

		return this.printer.getPaperStatus();
	}

	public int GcGetPrnStatus() {
		int iRet = GC_PRN_IDLE;
		if (jobState <= 2) {
			iRet = GC_PRN_IDLE;
		} else {
			if (printerStatusCode == GC_MSG_PAPER) {
				iRet = GC_PRN_PAPER;
			} else if (printerStatusCode == GC_MSG_HOT) {
				iRet = GC_PRN_HOT;
			} else {
				iRet = GC_PRN_BUSY;
			}
		}

		return iRet;
	}

	public synchronized int GcGetPrnTemperature() {

		if (this.printThread == null) {
			return 0;
		}
		return this.printer.getTemperature();
	}

	public int GcGetSpeed() {
		return this.speed;
	}

	public synchronized void GcPRNFree() {

		this.freed = true;
		notify();

		this.printer.close();

		GCAndroidPrint.logDebug("prnFree");
		this.printer.setPower(0);

		this.running = false;
		setCurrentMode(0);
		this.printThread = null;

	}

	public synchronized int GcPRNInit() {
		this.running = false;
		this.freed = false;
		if (this.printThread == null) {
			GCAndroidPrint.logDebug("prnInit new");
			this.printThread = new PrintThread(this);
		}
		GCAndroidPrint.logDebug("prnInit");
		return 1;
	}

	public boolean GcPrintBitmap(Bitmap img) {
		return GcPrintBitmap(img, GC_ALIGN_Left, GC_BMP_COLOR_TEXT, true);
	}

	public boolean GcPrintBitmap(Bitmap img, int align) {
		return GcPrintBitmap(img, align, GC_BMP_COLOR_TEXT, true);
	}

	public synchronized boolean GcPrintBitmap(Bitmap img, int align, int type, boolean bMode) {
		if (img == null) {
			return false;
		}

		if (this.printThread == null) {
			return false;
		}

		Bitmap newImg = null;

		int wd = img.getWidth();
		int ht;

		if (GcGetPrnStatus() == GC_PRN_IDLE) {

			this.resetQueues();

			this.stepState = 0;
			this.stepIndex = 0;
			this.pageDone = 0;
			this.jobState = 3;

			this.langSetFlag = 0;

			this.setPrinterState(1);

			this.pendingDelay = 90;

			if (wd < MAX_LINE_WIDTH) {
				if (align == GC_ALIGN_Right) {
					newImg = BitmapUtil.fitToWidth(img, MAX_LINE_WIDTH - wd);
				} else if (align == GC_ALIGN_Center) {
					newImg = BitmapUtil.fitToWidth(img, (MAX_LINE_WIDTH - wd) / 2);
				} else {
					newImg = BitmapUtil.fitToWidth(img, 0);
				}
			} else if (wd > MAX_LINE_WIDTH) {
				newImg = BitmapUtil.fitToWidth(img, 0);
			} else {
				newImg = Bitmap.createBitmap(img);
			}

			byte[] dotsGrey = null;
			if (type == GC_BMP_COLOR_BITMAP) {
				wd = newImg.getWidth();
				ht = newImg.getHeight();
				int[] pixels = new int[newImg.getWidth() * newImg.getHeight()];

				newImg.getPixels(pixels, 0, wd, 0, 0, wd, ht);

				dotsGrey = new byte[pixels.length];
				this.printer.convertBitmap(pixels, dotsGrey, wd, ht, 2);

			} else if (type == GC_BMP_COLOR_BITMAP_II) {
				wd = newImg.getWidth();
				ht = newImg.getHeight();
				int[] pixels = new int[newImg.getWidth() * newImg.getHeight()];

				newImg.getPixels(pixels, 0, wd, 0, 0, wd, ht);

				dotsGrey = new byte[pixels.length];
				this.printer.convertBitmap(pixels, dotsGrey, wd, ht, 1);
			} else {
				wd = newImg.getWidth();
				ht = newImg.getHeight();
				int[] pixels = new int[newImg.getWidth() * newImg.getHeight()];

				newImg.getPixels(pixels, 0, wd, 0, 0, wd, ht);

				dotsGrey = new byte[pixels.length];
				this.printer.thresholdBitmap(pixels, dotsGrey, wd, ht, 0, BITMAP_THRESHOLD);
			}
			if (!this.queueBitmap(dotsGrey, wd, ht, bMode ? 0 : 1)) {
				return false;
			}

			if (!this.dequeueNext()) {
				return false;
			}

			this.stepCount = this.currentKind == 0 ? BITMAP_FEED_STEPS.length : BITMAP_STEPS.length;
			this.delayMs = 200;
			this.bitmapRowPos = 0;
			this.setCurrentMode(1);

			if (this.running) {
				GCAndroidPrint.logDebug("print bmp");
				notify();
			} else {
				printThread.start();
			}

			return true;
		} else {
			int idx = this.bmpTail + 1;
			if (idx >= this.bmpCapacity) {
				idx = 0;
			}

			if (this.bmpHead == idx) {
				GCAndroidPrint.logDebug("print bmp busy 0:" + this.waiting);
				if (this.waiting) {
					notify();
				}

				return false;
			}

			if (wd < MAX_LINE_WIDTH) {
				if (align == GC_ALIGN_Right) {
					newImg = BitmapUtil.fitToWidth(img, MAX_LINE_WIDTH - wd);
				} else if (align == GC_ALIGN_Center) {
					newImg = BitmapUtil.fitToWidth(img, (MAX_LINE_WIDTH - wd) / 2);
				} else {
					newImg = BitmapUtil.fitToWidth(img, 0);
				}
			} else if (wd > MAX_LINE_WIDTH) {
				newImg = BitmapUtil.fitToWidth(img, 0);
			} else {
				newImg = Bitmap.createBitmap(img);
			}

			if (newImg == null) {
				return false;
			}

			byte[] dotsGrey = null;
			if (type == GC_BMP_COLOR_BITMAP) {
				wd = newImg.getWidth();
				ht = newImg.getHeight();
				int[] pixels = new int[newImg.getWidth() * newImg.getHeight()];

				newImg.getPixels(pixels, 0, wd, 0, 0, wd, ht);

				dotsGrey = new byte[pixels.length];
				this.printer.convertBitmap(pixels, dotsGrey, wd, ht, 2);
			} else if (type == GC_BMP_COLOR_BITMAP_II) {
				wd = newImg.getWidth();
				ht = newImg.getHeight();
				int[] pixels = new int[newImg.getWidth() * newImg.getHeight()];

				newImg.getPixels(pixels, 0, wd, 0, 0, wd, ht);

				dotsGrey = new byte[pixels.length];
				this.printer.convertBitmap(pixels, dotsGrey, wd, ht, 1);
			} else {
				wd = newImg.getWidth();
				ht = newImg.getHeight();
				int[] pixels = new int[newImg.getWidth() * newImg.getHeight()];

				newImg.getPixels(pixels, 0, wd, 0, 0, wd, ht);

				dotsGrey = new byte[pixels.length];
				this.printer.thresholdBitmap(pixels, dotsGrey, wd, ht, 0, BITMAP_THRESHOLD);
			}

			if (!this.queueBitmap(dotsGrey, wd, ht, bMode ? 0 : 1)) {
				GCAndroidPrint.logDebug("print bmp busy 1:" + this.waiting);

				if (this.waiting) {
					notify();
				}

				return false;
			} else {
				if (this.waiting) {
					GCAndroidPrint.logDebug("print bmp1");
					notify();
				}
				return true;
			}

		}

	}

	public boolean GcPrintBitmap(Bitmap img, int align, boolean bMode) {
		return GcPrintBitmap(img, align, GC_BMP_COLOR_TEXT, bMode);
	}

	public int GcPrintString(char[] pBuffer, int iTimeout, int iAlign, int iFont) {
		if (GcGetPrnStatus() != GC_PRN_IDLE) {
			return 0;
		}

		if (this.printThread == null) {
			return 0;
		}
		if (iAlign == GC_ALIGN_Center) {
			GcDrawText(null, 0, pBuffer, iFont, null, 0);
		} else if (iAlign == GC_ALIGN_Right) {
			GcDrawText(null, 0, null, 0, pBuffer, iFont);
		} else {
			GcDrawText(pBuffer, iFont, null, 0, null, 0);
		}
		if (!GcPrintText(false)) {
			return 0;
		}
		return 1;
	}

	public synchronized boolean GcPrintText(boolean bFeed) {
		if (this.printThread == null) {
			return false;
		}
		int mode;

		if (bFeed) {
			mode = 2;
		} else {
			mode = 3;
		}

		if (this.jobState == 2) {
			this.stepState = 0;
			this.stepIndex = 0;
			this.strPos[0] = 0;
			this.pageDone = 0;
			this.pendingStrLen = 0;
			this.lineFont[0] = 1;

			this.pendingAlignCode = 0;
			this.cursorX = 0;
			pendingDelay = 90;

			resetQueues();

			if (!queueString(this.textBuffer, this.textLength[0], mode)) {
				return false;
			}

			textBuffer = new char[BUFFER_SIZE_8K];
			textLength[0] = 0;
			textCapacity = BUFFER_SIZE_8K;

			if (!dequeueNext()) {
				return false;
			}

			this.jobState = 3;
			this.langSetFlag = 0;
			this.setPrinterState(1);
			boolean bPersianlang;
			if (printer.getLanguageMode() == 1) {
				char[] chars = this.pendingChars;
				int len = this.pendingStrLen;
				if (printer.checkShaping(1, chars, 0, len) > 0) {
					char[] dst = new char[this.pendingStrLen];

					this.pendingStrLen = printer.shapeText(chars, len, dst);

					this.pendingChars = dst;
					bPersianlang = printer.isRightToLeft();
					this.persianFlag = bPersianlang;
				} else {
					bPersianlang = false;
				}
			} else {
				bPersianlang = false;
			}
			if (arabMode == GC_ARAB_MODE_ON) {
				persianFlag = true;
			} else if (arabMode == GC_ARAB_MODE_OFF) {
				persianFlag = false;
			}

			if (this.currentKind == 2) {
				this.stepCount = TEXT_FEED_STEPS.length;

			} else if (this.currentKind == 4) {
				this.stepCount = WALK_STEPS.length;

			} else {
				this.persianFlag = bPersianlang;
				if (arabMode == GC_ARAB_MODE_ON) {
					persianFlag = true;
				} else if (arabMode == GC_ARAB_MODE_OFF) {
					persianFlag = false;
				}
				this.stepCount = TEXT_STEPS.length;
			}
			delayMs = 200;

			this.setCurrentMode(1);

			if (this.running) {
				GCAndroidPrint.logDebug("GcPrintText");
				notify();
			} else {
				printThread.start();
			}

			return true;
		}

		if (!queueString(this.textBuffer, this.textLength[0], mode)) {
			if (this.waiting) {
				GCAndroidPrint.logDebug("print str0");
				notify();
			}

			return false;
		}

		textBuffer = new char[BUFFER_SIZE_8K];
		textLength[0] = 0;
		textCapacity = BUFFER_SIZE_8K;

		if (this.waiting) {
			GCAndroidPrint.logDebug("print str1");
			notify();
		}

		return true;
	}

	public synchronized void GcPrintWait() {
		try {
			if (this.jobState == 2) {
				this.waiting = true;
				wait();
				this.waiting = false;
			} else {
				if (this.nextDelayMs == 0 && this.delayMs == 0) {
					this.delayMs = 1;
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	public int GcPrnStart() {
		this.printer.setPower(1);
		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		GCAndroidPrint.logDebug("prnStart");
		return this.printer.open();
	}

	public int GcPrnStop() {

		this.printer.close();
		this.printer.setPower(0);
		return 1;

	}

	public void GcSeLanguageType(int lType, int lControl) {

		this.languageType = (lControl << 16) | (lType & 0xffff);

		this.printer.setLanguageType(this.languageType);
	}

	public void GcSetAlignMidMode(int lMode) {

		this.alignMid = lMode;
	}

	public void GcSetAlignRightMode(int lMode) {

		this.alignRight = lMode;
	}

	public void GcSetArabMode(int m) {

		this.arabMode = m;
		if (this.arabMode >= GC_ARAB_MODE_MAX) {
			this.arabMode = GC_ARAB_MODE_AUTO;
		}
	}

	public void GcSetBarcodeType(int type) {

		this.barcodeType = type;
	}

	public void GcSetDefaultFonts(int iFont) {

		if (iFont == 1) {
			defaultFont = 2;
		} else if (iFont == 2) {
			defaultFont = 3;
		} else if (iFont == 3) {
			defaultFont = 1;
		} else {
			defaultFont = 0;
		}
	}

	public void GcSetDensity(int density) {

		if (density > 9) {
			density = 9;
		}
		this.density = density;

		if (this.density < 0) {
			this.density = 0;
		}
	}

	public synchronized void GcSetMaxBitmap(int max) {
		int newCap;

		if (this.GcGetPrnStatus() != GC_PRN_IDLE) {
			return;
		}

		if (max < 11) {
			return;
		}

		newCap = max + 1;
		if (newCap > this.bmpCapacity) {
			this.bmpCapacity = newCap;

			this.bitmapQueue = new byte[this.bmpCapacity][];
			this.bitmapHeights = new int[this.bmpCapacity];
			this.bitmapWidths = new int[this.bmpCapacity];
			this.bitmapFlags = new int[this.bmpCapacity];
			this.cmdQueue = new int[this.strCapacity + this.bmpCapacity];
			this.cmdTypes = new int[this.strCapacity + this.bmpCapacity];
			this.cmdCapacity = this.strCapacity + this.bmpCapacity;

			this.cmdHead = 0;
			this.cmdTail = 0;
		}

		resetQueues();

	}

	public synchronized void GcSetMaxStrChar(int max) {
		int newCap;

		if (this.GcGetPrnStatus() != GC_PRN_IDLE) {
			return;
		}

		if (max < 11) {
			return;
		}

		newCap = max + 1;
		if (newCap > this.strCapacity) {

			this.strCapacity = newCap;

			this.stringQueue = new String[this.strCapacity];
			this.stringCodes = new int[this.strCapacity];
			this.cmdQueue = new int[this.strCapacity + this.bmpCapacity];
			this.cmdTypes = new int[this.strCapacity + this.bmpCapacity];
			this.cmdCapacity = this.strCapacity + this.bmpCapacity;

			this.cmdHead = 0;
			this.cmdTail = 0;
		}

		resetQueues();
	}

	public void GcSetMsgHandler(Handler h) {

		this.mHandler = h;
	}

	public void GcSetSpeed(int speed) {

		if (speed > 9) {
			speed = 9;
		}

		this.speed = speed;

		if (this.speed < 0) {
			this.speed = 0;
		}
	}

	public synchronized int GcWalkPaper() {
		return GcWalkPaper(1);

	}

	public synchronized int GcWalkPaper(int iSmallLines) {
		if (this.printThread == null) {
			return 0;
		}
		char[] lines = { (char) iSmallLines };

		if (this.jobState == 2) {
			this.stepState = 0;
			this.stepIndex = 0;
			this.strPos[0] = 0;
			this.pageDone = 0;
			this.pendingStrLen = 0;
			this.lineFont[0] = 1;

			this.pendingAlignCode = 0;
			this.cursorX = 0;
			pendingDelay = 90;

			this.resetQueues();

			if (!this.queueString(lines, 1, 4)) {
				return 0;
			}

			if (this.dequeueNext()) {

				this.jobState = 3;
				this.langSetFlag = 0;
				this.setPrinterState(1);
				this.stepCount = WALK_STEPS.length;

				this.delayMs = 200;

				this.setCurrentMode(1);

				if (this.running) {
					GCAndroidPrint.logDebug("GcWalkPaper");
					notify();
				} else {
					printThread.start();
				}
				return 1;
			} else {
				return 0;
			}

		} else {
			if (!queueString(lines, 1, 4)) {
				if (this.waiting) {
					GCAndroidPrint.logDebug("walkpaper0");
					notify();
				}

				return 0;
			}

			if (this.waiting) {
				GCAndroidPrint.logDebug("walkpaper1");
				notify();
			}
			return 1;
		}

	}

	public String GetPRNLIBVer() {
		return this.libVersion;
	}

	public boolean PRTPrintBitmap(Bitmap img) {

		return GcPrintBitmap(img, GC_ALIGN_Left, GC_BMP_COLOR_TEXT, true);
	}

	public boolean PRTPrintBitmap(Bitmap img, int align) {
		return GcPrintBitmap(img, align, GC_BMP_COLOR_TEXT, true);
	}

}
