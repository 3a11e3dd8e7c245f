/*
 * Makes any image printable across the 384-dot paper. A wider image is scaled to 384 with its
 * aspect kept, then copied onto a white bitmap of paper width at the given x.
 */
package com.evsavex.gcprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

final class BitmapUtil {
	private static final int PAPER_WIDTH = 384;

	// places the image at x = left on a white bitmap as wide as the paper; a wider image is scaled down to it
	static Bitmap fitToWidth(Bitmap img, int left) {
		if (img.getWidth() > PAPER_WIDTH) {
			// For example, 768x20 becomes 384x10, since 20 * 384 / 768 = 10; multiplying before
			// dividing keeps the integer result exact.
			img = Bitmap.createScaledBitmap(img, PAPER_WIDTH, img.getHeight() * PAPER_WIDTH / img.getWidth(), true);
		}

		int wd = img.getWidth();
		int ht = img.getHeight();
		int[] pixels = new int[wd * ht];
		img.getPixels(pixels, 0, wd, 0, 0, wd, ht);

		Bitmap fitted = Bitmap.createBitmap(PAPER_WIDTH, ht, Bitmap.Config.ARGB_8888);
		fitted.eraseColor(Color.WHITE);
		fitted.setPixels(pixels, 0, wd, left, 0, wd, ht);
		return fitted;
	}
}
