package com.evsavex.gcprinter;

import java.util.Arrays;

// helpers for the C-style char buffers of GCAndroidPrint, which end at the first '\0'
final class CharUtil {

	static int length(char[] s) {
		for (int i = 0; i < s.length; i++) {
			if (s[i] == '\u0000') {
				return i;
			}
		}

		return s.length;
	}

	static void copy(char[] dst, char[] src, int n) {
		System.arraycopy(src, 0, dst, 0, n);
	}

	static void clear(char[] a, int off, int n) {
		Arrays.fill(a, off, off + n, '\u0000');
	}

	static void copyRange(char[] dst, int dstOff, char[] src, int srcOff, int n) {
		System.arraycopy(src, srcOff, dst, dstOff, n);
	}
}
