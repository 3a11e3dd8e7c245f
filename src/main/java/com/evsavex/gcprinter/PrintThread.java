/*
 * Loops on the shared GCAndroidPrint until it is freed or running clears, blocking in GcPrintWait
 * on each turn and then serving at most one pending delay; delayMs is served before nextDelayMs,
 * and each is zeroed before the wait so it fires only once.
 */
package com.evsavex.gcprinter;

// runs the print jobs of one GCAndroidPrint: opens the device after delayMs, then steps the job after nextDelayMs
class PrintThread extends Thread {
	private final GCAndroidPrint gcPrint;

	PrintThread(GCAndroidPrint gcPrint) {
		this.gcPrint = gcPrint;
	}

	@Override
	public void run() {
		this.gcPrint.running = true;

		while (!this.gcPrint.freed && this.gcPrint.running) {
			this.gcPrint.GcPrintWait();

			if (this.gcPrint.delayMs > 0) {
				int ms = this.gcPrint.delayMs;
				this.gcPrint.delayMs = 0;
				if (!this.gcPrint.waitMillis(ms)) {
					break;
				}
				this.gcPrint.checkPrinterStatus();
			} else if (this.gcPrint.nextDelayMs > 0) {
				int ms = this.gcPrint.nextDelayMs;
				this.gcPrint.nextDelayMs = 0;
				if (!this.gcPrint.waitMillis(ms)) {
					break;
				}
				this.gcPrint.pollPrinter();
			}
		}
	}
}
