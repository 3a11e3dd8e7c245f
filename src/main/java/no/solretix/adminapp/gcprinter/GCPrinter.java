/*
 * Holds one GCAndroidPrint per process, created on the first getInstance call. If the native
 * library fails to load, the UnsatisfiedLinkError is logged and the wrapper stays null;
 * GCPrinterModule treats that null as no printer device.
 */
package no.solretix.adminapp.gcprinter;

import android.util.Log;

import com.evsavex.gcprinter.GCAndroidPrint;

public class GCPrinter {
    private static GCPrinter gcPrinter;
    private GCAndroidPrint gcAndroidPrint;

    private GCPrinter() {
        try {
            gcAndroidPrint = new GCAndroidPrint();
        } catch (UnsatisfiedLinkError ex) {
            Log.d("", ex.getLocalizedMessage());
        }
    }

    public static GCPrinter getInstance() {
        if (gcPrinter == null) {
            gcPrinter = new GCPrinter();
        }

        return gcPrinter;
    }

    public GCAndroidPrint getGcAndroidPrint() {
        return gcAndroidPrint;
    }
}
