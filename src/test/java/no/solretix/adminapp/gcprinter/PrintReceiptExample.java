/*
 * Drives the module once from a test. Promise results and the print log both go to standard
 * output. After waiting up to 30 s for the printer to go idle, it echoes the latest toast, if any,
 * before stopping the service.
 */
package no.solretix.adminapp.gcprinter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsavex.gcprinter.GCAndroidPrint;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the React Native host's part for the module "MyGCPrinter" and prints the order
 * in -Dreceipt (examples/order.json by default) on the printer driver stand-in, whose "print" log
 * lines are the paper.
 */
@RunWith( RobolectricTestRunner.class )
public class PrintReceiptExample {

    @Test
    public void printReceipt() throws Exception {
        // Streams every log line, the printed ones included, to the console as it is written.
        ShadowLog.stream = System.out;
        String json = new String( Files.readAllBytes( Paths.get( System.getProperty( "receipt", "examples/order.json" ) ) ), StandardCharsets.UTF_8 );

        ReactApplicationContext context = new ReactApplicationContext( RuntimeEnvironment.getApplication() );
        GCPrinterModule printer = null;
        // Picks the module by its bridge name; if none matches, printer stays null and the next
        // call throws.
        for( NativeModule module : new GCPrinterPackage().createNativeModules( context ) ) {
            if( module.getName().equals( "MyGCPrinter" ) ) {
                printer = (GCPrinterModule) module;
            }
        }

        printer.getAppVersionCode( new PromiseImpl( args -> System.out.println( "version code: " + args[0] ), args -> System.out.println( "error: " + args[0] ) ) );
        printer.startPrinterService( new PromiseImpl( args -> System.out.println( "printer service: " + args[0] ), args -> System.out.println( "error: " + args[0] ) ) );
        printer.printReciept( json );

        GCAndroidPrint gcAndroidPrint = GCPrinter.getInstance().getGcAndroidPrint();
        // 600 polls of 50 ms give the receipt up to 30 s, three times the tests' limit.
        for( int i = 0; i < 600 && gcAndroidPrint.GcGetPrnStatus() != GCAndroidPrint.GC_PRN_IDLE; i++ ) {
            Thread.sleep( 50 );
        }
        // Idling the main looper first lets a toast posted during printing be recorded before it
        // is read.
        shadowOf( Looper.getMainLooper() ).idle();
        if( ShadowToast.getLatestToast() != null ) {
            System.out.println( "toast: " + ShadowToast.getTextOfLatestToast() );
        }
        printer.stopPrinterService();
    }
}
