/*
 * Robolectric tests of GCAndroidPrint that read the paper back from the "print" log, one log line
 * per fed text line or dot row. Each test queues jobs, lets printed() wait for the idle status and
 * collect the lines, and compares them. The After hook resets the driver's static status and
 * temperature and frees the printer so no state carries between tests.
 */
package com.evsavex.gcprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evsavex.drv.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCAndroidPrintTest {
	/**
	 * JUnit builds a new test object for each method, so each test gets its own instance.
	 */
	private final GCAndroidPrint gc = new GCAndroidPrint();

	@After
	public void free() {
		// These fields are static on print and would otherwise carry into the next test.
		print.status = 0;
		print.temperature = 0;
		gc.GcPRNFree();
	}

	// waits until the printer is idle again and returns the lines printed since the last call
	private List<String> printed() throws InterruptedException {
		// At most 200 polls of 50 ms, about 10 s; after that, whatever was logged is returned even
		// if the printer is still busy.
		for (int i = 0; i < 200 && gc.GcGetPrnStatus() != GCAndroidPrint.GC_PRN_IDLE; i++) {
			Thread.sleep(50);
		}

		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("print")) {
			lines.add(item.msg);
		}
		ShadowLog.clear();
		return lines;
	}

	/**
	 * One char stands for one byte of eight dots; for example, row(40, 8) is 40 blanks followed by
	 * 8 '#'.
	 */
	private static String row(int blanks, int dots) {
		return " ".repeat(blanks) + "#".repeat(dots);
	}

	@Test
	public void textColumnsLandWhereTheirAlignmentPutsThem() throws Exception {
		gc.GcDrawText("Left".toCharArray(), 1, "Mid".toCharArray(), 2, "Right".toCharArray(), 3);
		gc.GcDrawText(null, 0, "centre big".toCharArray(), GCAndroidPrint.GC_FONT_Big, null, 0);
		gc.GcDrawText("The quick brown fox jumps over the lazy dog and runs".toCharArray(), 0, null, 0, null, 0);
		gc.GcDrawText("a\r\nb".toCharArray(), 0, null, 0, null, 0);
		assertTrue(gc.GcPrintText(false));

		// Thirty-two columns of 12-dot chars span the 384 dots: 'Mid' starts at column 14 and
		// 'Right' at 22, wrapping keeps 31 chars on the first line, and \r\n gives two lines.
		assertEquals(Arrays.asList("Left          Mid     Right", "      centre big", "The quick brown fox jumps over ",
				"the lazy dog and runs", "a", "b"), printed());

		// A return of 1 means the job was taken; centred text gets (32 - 7) / 2 = 12 blanks and
		// right-aligned text gets 32 - 7 = 25.
		assertEquals(1, gc.GcPrintString("centred".toCharArray(), 0, GCAndroidPrint.GC_ALIGN_Center, 0));
		assertEquals(Collections.singletonList("            centred"), printed());
		assertEquals(1, gc.GcPrintString("righted".toCharArray(), 0, GCAndroidPrint.GC_ALIGN_Right, 0));
		assertEquals(Collections.singletonList("                         righted"), printed());

		// nothing drawn: the job ends with nothing printed and the printer takes the next one
		assertTrue(gc.GcPrintText(false));
		assertTrue(printed().isEmpty());
		assertEquals(GCAndroidPrint.GC_PRN_IDLE, gc.GcGetPrnStatus());

		// a text past two growth steps of the buffer, drawn after another line, is kept whole
		gc.GcDrawText("a".toCharArray(), 0, null, 0, null, 0);
		String line = "x".repeat(31) + "\n";
		// 520 lines of 32 chars each, so the return value counts all 16,640 chars.
		assertEquals(520 * line.length(), gc.GcDrawText(line.repeat(520).toCharArray(), 0, null, 0, null, 0));
		gc.GcPrintText(false);
		List<String> lines = printed();
		assertEquals(521, lines.size());
		assertEquals("x".repeat(31), lines.get(520));
	}

	@Test
	public void barcodeIsShiftedForItsAlignment() throws Exception {
		int[] aligns = { GCAndroidPrint.GC_ALIGN_Left, GCAndroidPrint.GC_ALIGN_Center, GCAndroidPrint.GC_ALIGN_Right };
		// A row is 48 bytes across 384 dots and the text gives 5 bar bytes, so centre leaves (48 -
		// 5) / 2 = 21 bytes blank and right leaves 43.
		int[] blanks = { 0, 21, 43 };

		for (int i = 0; i < aligns.length; i++) {
			gc.GcDrawBarcode("12345".toCharArray(), aligns[i]);
			gc.GcPrintText(false);
			List<String> lines = printed();

			assertEquals(81, lines.size());
			assertEquals(row(blanks[i], 5) + " ".repeat(43 - blanks[i]), lines.get(0));
			assertEquals(lines.get(0), lines.get(79));
		}
	}

	@Test
	public void bitmapIsAlignedOrScaledToThePaper() throws Exception {
		Bitmap narrow = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
		narrow.eraseColor(Color.BLACK);
		assertTrue(gc.GcPrintBitmap(narrow, GCAndroidPrint.GC_ALIGN_Right));

		List<String> lines = printed();
		assertEquals(16 + 16, lines.size());
		// Right alignment puts the 64-dot image at x = 320, which gives 40 blank bytes followed by
		// 8 dark ones.
		assertEquals(Collections.nCopies(16, row(40, 8)), lines.subList(0, 16));

		// 768 wide, black on its left half: 384 wide and half as high on paper
		Bitmap wide = Bitmap.createBitmap(768, 20, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.WHITE);
		int[] black = new int[384 * 20];
		Arrays.fill(black, Color.BLACK);
		wide.setPixels(black, 0, 384, 0, 0, 384, 20);
		assertTrue(gc.GcPrintBitmap(wide));

		lines = printed();
		assertEquals(10 + 16, lines.size());
		// The black left half scales to 192 dots, or 24 bytes, and the 20 rows scale to 10.
		assertEquals(Collections.nCopies(10, row(0, 24) + " ".repeat(24)), lines.subList(0, 10));

		assertFalse(gc.GcPrintBitmap(null));
	}

	@Test
	public void walkPaperFeedsTheLinesAsked() throws Exception {
		assertEquals(1, gc.GcWalkPaper(3));
		assertEquals(Arrays.asList("", "", ""), printed());
	}

	@Test
	public void jobsSentWhilePrintingAreQueuedInOrder() throws Exception {
		gc.GcDrawText("first".toCharArray(), 0, null, 0, null, 0);
		assertTrue(gc.GcPrintText(false));
		gc.GcDrawText("second".toCharArray(), 0, null, 0, null, 0);
		assertTrue(gc.GcPrintText(false));
		// The paper walk, sent behind two text jobs, still comes out last.
		assertEquals(1, gc.GcWalkPaper(1));

		assertEquals(Arrays.asList("first", "second", ""), printed());
	}

	@Test
	public void statusAndVersions() throws Exception {
		gc.GcDrawText("busy".toCharArray(), 0, null, 0, null, 0);
		gc.GcPrintText(false);
		// Just after GcPrintText the job is still running: the status is BUSY, GcGetJniVer gives
		// an empty string and GcPrintString refuses with 0.
		assertEquals(GCAndroidPrint.GC_PRN_BUSY, gc.GcGetPrnStatus());
		assertEquals("", gc.GcGetJniVer());
		assertEquals(0, gc.GcPrintString("refused".toCharArray(), 0, GCAndroidPrint.GC_ALIGN_Left, 0));
		assertEquals(Collections.singletonList("busy"), printed());
		assertEquals(GCAndroidPrint.GC_PRN_IDLE, gc.GcGetPrnStatus());

		assertEquals("GCPRN_LIB v2.0.12", gc.GetPRNLIBVer());
		assertEquals(String.valueOf(gc.printer.getJniVersion()), gc.GcGetJniVer());
		assertEquals(String.valueOf(gc.printer.getPrinterVersion()), gc.GcGetPrinterVer());

		assertEquals(0, gc.GcGetPrnMissPaperStaus());
		// 0x10 is the driver's no-paper bit, which GcGetPrnMissPaperStaus reports as 1.
		print.status = 0x10;
		print.temperature = 45;
		assertEquals(1, gc.GcGetPrnMissPaperStaus());
		assertEquals(45, gc.GcGetPrnTemperature());

		// a freed printer takes no text until it is initialised again
		gc.GcPRNFree();
		assertEquals(0, gc.GcDrawText("freed".toCharArray(), 0, null, 0, null, 0));
		assertFalse(gc.GcPrintText(false));
	}

	@Test
	public void settingsReachThePrinter() throws Exception {
		gc.GcSetSpeed(12);
		gc.GcSetDensity(-3);
		gc.GcSetArabMode(GCAndroidPrint.GC_ARAB_MODE_ON);
		gc.GcDrawText("arab".toCharArray(), 0, null, 0, null, 0);
		gc.GcPrintText(false);

		// Arabic mode right-aligns 'arab' with 28 blanks; speed 12 reaches the driver as 9 and
		// density -3 as 0.
		assertEquals(Collections.singletonList("                            arab"), printed());
		assertEquals(9, gc.printer.speed);
		assertEquals(0, gc.printer.density);
	}
}
