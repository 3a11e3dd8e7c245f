/*
 * Robolectric tests of the React Native module made by GCPrinterPackage, driven through its bridge
 * methods with Promise callbacks. setUp starts the printer service and tearDown stops it. Printed
 * lines are read from the "print" log once the shared GCPrinter's GCAndroidPrint is idle, and user
 * messages are read from the latest toast after the main looper runs.
 */
package no.solretix.adminapp.gcprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsavex.drv.print;
import com.evsavex.gcprinter.GCAndroidPrint;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class GCPrinterModuleTest {
    private ReactApplicationContext context;
    private GCPrinterModule module;
    /**
     * Collects every resolve value, and the string "rejected" for any rejection, in call order;
     * the start done in setUp is index 0.
     */
    private final List<Object> resolved = new ArrayList<>();

    @Before
    public void setUp() {
        context = new ReactApplicationContext( RuntimeEnvironment.getApplication() );
        // The package's first module is taken as the GCPrinterModule; the registration test checks
        // that there is exactly one.
        module = (GCPrinterModule) new GCPrinterPackage().createNativeModules( context ).get( 0 );
        module.startPrinterService( promise() );
    }

    @After
    public void tearDown() throws Exception {
        // Clears the static alert status first, then drains printing for up to about 10 s, so the
        // next test starts with an idle printer and an empty log before the service stops.
        print.status = 0;
        printed();
        module.stopPrinterService();
    }

    private Promise promise() {
        return new PromiseImpl( args -> resolved.add( args[0] ), args -> resolved.add( "rejected" ) );
    }

    private static JSONObject order() throws Exception {
        return new JSONObject( new String( Files.readAllBytes( Paths.get( "examples/order.json" ) ), StandardCharsets.UTF_8 ) );
    }

    // waits until the printer is idle again and returns the lines printed since the last call
    private List<String> printed() throws InterruptedException {
        GCAndroidPrint gcAndroidPrint = GCPrinter.getInstance().getGcAndroidPrint();
        for( int i = 0; i < 200 && gcAndroidPrint.GcGetPrnStatus() != GCAndroidPrint.GC_PRN_IDLE; i++ ) {
            Thread.sleep( 50 );
        }

        List<String> lines = new ArrayList<>();
        for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "print" ) ) {
            lines.add( item.msg );
        }
        ShadowLog.clear();
        return lines;
    }

    private static String toast() {
        // Runs the queued main-thread work first so that a toast posted there is recorded before
        // it is read.
        shadowOf( Looper.getMainLooper() ).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean awaitToast( String text ) throws InterruptedException {
        // Printing runs on another thread, so alerts appear later; this waits up to about 10 s for
        // the exact text.
        for( int i = 0; i < 200 && !text.equals( toast() ); i++ ) {
            Thread.sleep( 50 );
        }
        return text.equals( toast() );
    }

    @Test
    public void packageRegistersTheModuleAndNoViews() {
        List<NativeModule> modules = new GCPrinterPackage().createNativeModules( context );

        assertEquals( 1, modules.size() );
        assertEquals( "MyGCPrinter", modules.get( 0 ).getName() );
        assertTrue( new GCPrinterPackage().createViewManagers( context ).isEmpty() );
    }

    @Test
    public void getAppVersionCodeResolves25() {
        // Drops setUp's start result so that index 0 is the version code.
        resolved.clear();
        module.getAppVersionCode( promise() );

        assertEquals( 25, resolved.get( 0 ) );
    }

    @Test
    public void startPrinterServiceResolvesAndStartsAgainAfterStop() throws Exception {
        assertEquals( "Success", resolved.get( 0 ) );

        module.stopPrinterService();
        module.startPrinterService( promise() );
        module.printReciept( order().toString() );

        // The restart's resolve lands at index 1, and a receipt printing after it shows that the
        // service works again.
        assertEquals( "Success", resolved.get( 1 ) );
        assertTrue( printed().contains( "         Ordre nr. 1042" ) );
    }

    @Test
    public void printRecieptPrintsTheWholeSlip() throws Exception {
        JSONObject order = order();
        module.printReciept( order.toString() );
        List<String> lines = printed();

        // Each line is checked with contains, so order and unlisted lines don't matter. Centred
        // lines use 32 columns, so 'Ordre nr. 1042' gets (32 - 14) / 2 = 9 blanks, and label-value
        // lines fill all 32.
        for( String line : new String[]{ "      SOLRETIX GRÜNERLØKKA", "         Ordre nr. 1042", "           17:45", "      16.12.2026",
                "2 x Pizza Margherita      300,00", "  1 x Ekstra ost         20,00  ", "Cola 0,5 l",
                "               SUB total: 350,00", "Rabatt 10%                -35,00", "Optional Tip               15,00",
                "               SUM total: 330,00", "MVA 15%                    43,04", "Ring på døren",
                "  BESTILLINGEN ER PAID", "Kunde:", "Kari Nordmann", "0555 Oslo", "Etg:                           3",
                "Ringeklokke navn:       Nordmann", "Telefon nr:  +47 555 12 345" } ) {
            assertTrue( line, lines.contains( line ) );
        }

        // As a delivery order without pickupTime, the time and date lines come from deliveryTime
        // and deliveryDate, and the pickup date line is gone.
        order.put( "orderType", "LEVERING" ).put( "deliveryTime", "18:30" ).put( "deliveryDate", "17.12.2026" ).remove( "pickupTime" );
        module.printReciept( order.toString() );
        lines = printed();

        assertTrue( lines.contains( "           18:30" ) );
        assertTrue( lines.contains( "      17.12.2026" ) );
        assertFalse( lines.contains( "      16.12.2026" ) );
    }

    @Test
    public void printRecieptRefusesWhatItCannotPrint() throws Exception {
        module.printReciept( "" );
        assertEquals( "Empty print data", toast() );

        module.printReciept( "{ not json" );
        assertEquals( "Invalid print data", toast() );

        JSONObject order = order();
        // The toast carries the JSON exception text for the missing field, and nothing is printed.
        order.remove( "cusPhoneNo" );
        module.printReciept( order.toString() );
        assertEquals( "No value for cusPhoneNo", toast() );
        assertTrue( printed().isEmpty() );

        // The second receipt, sent while the first is still printing, is refused with a busy
        // toast.
        module.printReciept( order().toString() );
        module.printReciept( order().toString() );
        assertEquals( "Please wait printer is busy", toast() );
    }

    @Test
    public void printerAlertsShowUntilTheStatusClears() throws Exception {
        // In the driver's status register, 0x10 means no paper and 0x40 too hot; while either is
        // set the toast follows the status and nothing is logged.
        print.status = 0x10;
        module.printReciept( order().toString() );
        assertTrue( awaitToast( "No paper!" ) );

        print.status = 0x40;
        assertTrue( awaitToast( "Too hot!" ) );
        assertTrue( ShadowLog.getLogsForTag( "print" ).isEmpty() );

        // Clearing the status lets the held receipt print through to its last line.
        print.status = 0;
        assertTrue( printed().contains( "Telefon nr:  +47 555 12 345" ) );
    }
}
