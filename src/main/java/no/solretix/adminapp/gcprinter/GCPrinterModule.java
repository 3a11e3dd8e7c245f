/*
 * Exposes a receipt printer to React Native JavaScript under the name that getName returns.
 * JavaScript must call startPrinterService first: it takes the shared native printer from
 * GCPrinter, initialises it and sends its status messages to GcMsgHandler on the main looper.
 * Until then the gcAndroidPrint field is null, and printing does nothing. printReciept checks the
 * printer state, parses a JSON string and passes it to printSlipDeta. printSlipDeta lays the slip
 * out row by row through small helpers that each call GcDrawText, and ends with one GcPrintText
 * call. stopPrinterService releases the native printer.
 */
package no.solretix.adminapp.gcprinter;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsavex.gcprinter.GCAndroidPrint;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCPrinterModule extends ReactContextBaseJavaModule {

    /**
     * Null until startPrinterService gets a printer, and stays null if the native library failed
     * to load; each drawing helper checks it before use.
     */
    private GCAndroidPrint gcAndroidPrint;

    private static final String SEPRATOR_LINE_PLAIN = "_______________________________";
    private static final String SEPRATOR_LINE_DOUBLE_DOTED = "===============================";
    private static final String SEPRATOR_LINE_DOTED = "-------------------------------";

    public GCPrinterModule( @Nonnull ReactApplicationContext reactContext ) {
        super( reactContext );
    }

    @ReactMethod
    public void getAppVersionCode( Promise promise ){
        // Resolves a fixed number that is not read from the installed package.
        promise.resolve( 25 );
    }

    @ReactMethod
    public void startPrinterService( Promise promise ) {
        // Each call runs GcPRNInit again and replaces the message handler on the same shared
        // printer object.
        try {
            this.gcAndroidPrint = GCPrinter.getInstance().getGcAndroidPrint();

            // A null printer means GCPrinter could not load the native library, and JavaScript
            // sees a rejection with code 404.
            if( gcAndroidPrint != null ) {
                gcAndroidPrint.GcPRNInit();
                gcAndroidPrint.GcSetMsgHandler(new GcMsgHandler(getReactApplicationContext().getMainLooper()));
                promise.resolve( "Success" );
            } else {
                promise.reject( "404", "NO_PRINTER_DEVICE" );
            }
        } catch( Exception ex ) {
            // Any exception from initialisation is passed to JavaScript through the promise.
            promise.reject( ex );
        }
    }

    @ReactMethod
    public void stopPrinterService() {
        // Does nothing if startPrinterService never obtained a printer.
        if( gcAndroidPrint != null ) {
            gcAndroidPrint.GCPRNFree();
        }
    }

    @ReactMethod
    public void printReciept( String printData ) {
        // With no printer the call returns quietly, with no toast and nothing sent back to
        // JavaScript.
        if( gcAndroidPrint != null ) {
            // Any status but idle counts as busy, and the slip is dropped rather than queued.
            if( gcAndroidPrint.GcGetPrnStatus() != GCAndroidPrint.GC_PRN_IDLE ){
                Toast.makeText( getReactApplicationContext(), "Please wait printer is busy", Toast.LENGTH_SHORT ).show();
                return;
            }

            // Checked after the busy test, so a busy printer reports busy even when the data is
            // empty.
            if( printData == null || printData.isEmpty() ) {
                Toast.makeText( getReactApplicationContext(), "Empty print data", Toast.LENGTH_SHORT ).show();
                return;
            }

            // Only a malformed top-level JSON string reaches this catch, because printSlipDeta
            // catches missing keys itself.
            try {
                printSlipDeta( new JSONObject( printData ) );
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText( getReactApplicationContext(), "Invalid print data", Toast.LENGTH_SHORT ).show();
                return;
            }
        }
    }

    /**
     * Reads each field with getString, getJSONArray or getBoolean, and these throw JSONException
     * when a key is missing. So the payload must carry every key read below, even when its value
     * is empty. The first missing key stops the layout and shows its message in a toast, and the
     * GcPrintText call at the end is never reached. This method is only called from printReciept
     * after the null check, which is why the direct gcAndroidPrint calls at the end have no check
     * of their own.
     */
    private void printSlipDeta( JSONObject jsonObject ) {
        try {
            printCenterText( "TABLEPOINT", 3 );
            printCenterText( "Tlf: 555 00 000", 1 );
            printLeftText("\n", 0);

            String outlet = jsonObject.getString("outletName").toUpperCase();
            printCenterText( outlet, 1 );

            String orderNo = "Ordre nr. " + jsonObject.getString("orderNo");
            printCenterText( orderNo, 1 );

            printLeftText(SEPRATOR_LINE_PLAIN, 0);

            String orderType = jsonObject.getString("orderType");
            printCenterText( orderType, 2 );

            printLeftText("\n", 0);

            printKeyValueText( "Bestilt dato:",  jsonObject.getString("orderDate") );
            printKeyValueText( "Bestilt klokken:",  jsonObject.getString("orderTime") );

            printLeftText("\n", 0);

            printLeftText(SEPRATOR_LINE_PLAIN, 0);
            printCenterText( "HENTE TID", 3 );

            // The two blocks depend on orderType. For "LEVERING" only the delivery keys are read,
            // and otherwise only the pickup keys, so the unused pair may be absent from the JSON.
            if( !jsonObject.getString("orderType").equals("LEVERING") ){
                if( !jsonObject.getString("pickupTime").isEmpty() ) {
                    printCenterText( jsonObject.getString("pickupTime"), 3 );
                }

                if( !jsonObject.getString("pickupDate").isEmpty() ) {
                    printCenterText( jsonObject.getString("pickupDate"), 3 );
                }
            }

            if( jsonObject.getString("orderType").equals("LEVERING") ){
                if( !jsonObject.getString("deliveryTime").isEmpty() ) {
                    printCenterText( jsonObject.getString("deliveryTime"), 3 );
                }

                if( !jsonObject.getString("deliveryDate").isEmpty() ) {
                    printCenterText( jsonObject.getString("deliveryDate"), 3 );
                }
            }

            printLeftText(SEPRATOR_LINE_PLAIN, 0);

            printLeftText("\n", 0);

            JSONArray products = jsonObject.getJSONArray("products");

            for( int i = 0; i < products.length(); i++ ){
                JSONObject product = products.getJSONObject(i);

                boolean haveSize = product.getBoolean("haveSizes");

                // Products with sizes are printed without quantity and price
                String quantity = "";
                if( !haveSize ) {
                    quantity = product.getString("quantity") + " x ";
                }

                String pName = product.getString("name");

                // Example: haveSizes false, quantity "2", name "Pizza" and price "150" give the
                // key "2 x Pizza" and the value "150". With haveSizes true the same product gives
                // "Pizza" and an empty value.
                String productName = quantity + pName;
                String quantityPrice = haveSize ? "" : product.getString("price");

                printKeyValueText( productName, quantityPrice );

                // The "addOns" array must exist on every product, even when it is empty.
                JSONArray addOnArray = product.getJSONArray("addOns");

                if( addOnArray.length() > 0 ) {
                    for (int k = 0; k < addOnArray.length(); k++) {
                        JSONObject addonDeta = addOnArray.getJSONObject(k);

                        pName = addonDeta.getString("quantity") + " x " + addonDeta.getString("name");
                        // Add-ons are indented by two spaces and their price gets two trailing
                        // spaces. Example: quantity "1", name "Ost" and price "20" print "  1 x
                        // Ost" against "20  ".
                        printKeyValueText( "  " + pName, addonDeta.getString("price") + "  " );
                    }
                }

                // Puts one blank line between products but none after the last, so three products
                // get two. The blank line before the dotted separator comes from the line after
                // the loop.
                if( i < (products.length() - 1) ) {
                    printLeftText("\n", 0);
                }
            }

            printLeftText("\n", 0);
            printLeftText(SEPRATOR_LINE_DOTED, 0);

            // The empty key leaves the total in the value slot only. Totals arrive as ready
            // strings and are never summed here.
            printKeyValueText("", "SUB total: " + jsonObject.getString("productsPrice"));
            // Discounts, and then delivery charges, print as name and amount pairs. Both arrays
            // must exist even when empty; an empty array prints nothing.
            JSONArray discountArray = jsonObject.getJSONArray("discounts");

            if( discountArray.length() > 0 ){
                printLeftText("\n", 0);

                for( int i = 0; i < discountArray.length(); i++ ){
                    JSONObject tax = discountArray.getJSONObject(i);
                    printKeyValueText(tax.getString("name"), tax.getString("amount"));
                }
            }

            JSONArray deliveryChargeArray = jsonObject.getJSONArray("deliveryCharges");

            if( deliveryChargeArray.length() > 0 ){
                for( int i = 0; i < deliveryChargeArray.length(); i++ ){
                    JSONObject tax = deliveryChargeArray.getJSONObject(i);
                    printKeyValueText(tax.getString("name"), tax.getString("amount"));
                }
            }

            // The key must exist. An empty string just skips the tip line.
            String optionalTip = jsonObject.getString("optionalTip");

            if(!optionalTip.isEmpty()){
                printKeyValueText("Optional Tip", optionalTip);
            }


            printLeftText(SEPRATOR_LINE_DOTED, 0);
            printKeyValueText("", "SUM total: " + jsonObject.getString("totalCharges"));
            printLeftText(SEPRATOR_LINE_DOUBLE_DOTED, 0);

            // Taxes come after the SUM total and the double line, with a blank line before them
            // only when the array is not empty.
            JSONArray taxesArray = jsonObject.getJSONArray("taxes");

            if( taxesArray.length() > 0 ){
                printLeftText("\n", 0);

                for( int i = 0; i < taxesArray.length(); i++ ){
                    JSONObject tax = taxesArray.getJSONObject(i);
                    printKeyValueText(tax.getString("name"), tax.getString("amount"));
                }
            }

            // The note block, with its separator and heading, appears only when deliveryNote is
            // not empty.
            if( !jsonObject.getString("deliveryNote").isEmpty() ){
                printLeftText( "\n", 0 );
                printLeftText( SEPRATOR_LINE_DOTED, 0 );
                printLeftText( "Merk", 2 );
                printLeftText( jsonObject.getString("deliveryNote"), 1 );
            }

            String paymentStatus = jsonObject.getString("paymentStatus");

            // Example: "betalt" becomes "BESTILLINGEN ER BETALT". An empty status skips the whole
            // block.
            if( !paymentStatus.equals("") ) {
                printLeftText( "\n", 0 );
                printLeftText( SEPRATOR_LINE_DOTED, 0 );
                printLeftText( "\n", 0 );

                String status = paymentStatus.toUpperCase();
                printCenterText("BESTILLINGEN ER " + status, 2);
            }

            printLeftText( "\n", 0 );
            printLeftText( "Kunde:", 0 );
            printLeftText( jsonObject.getString("cusName"), 0 );
            printLeftText( jsonObject.getString("cusAddress"), 0 );
            printLeftText( jsonObject.getString("cusPostCode") + " " + jsonObject.getString("cusCity"), 0 );

            // All three keys are read before any is printed, so a missing one stops the layout
            // before the "Etg:" row.
            String customerFloorNo = jsonObject.getString("cusFloorNo");
            String customerEntrance = jsonObject.getString("cusEntrance");
            String customerBellName = jsonObject.getString("cusBellName");

            if( !customerFloorNo.isEmpty() ){
                printKeyValueText( "Etg:", customerFloorNo );
            }

            if( !customerEntrance.isEmpty() ){
                printKeyValueText( "Oppgang:", customerEntrance );
            }

            if( !customerBellName.isEmpty() ){
                printKeyValueText( "Ringeklokke navn:", jsonObject.getString("cusBellName") );
            }

            printLeftText( "", 0 );

            String customerPhoneNo = jsonObject.getString("cusPhoneNo");
            // Draws the label in the first slot at size 1 and the number in the third slot at size
            // 2. The single GcPrintText call follows, reached only when every field above was
            // read.
            gcAndroidPrint.GcDrawText( "Telefon nr:".toCharArray(), 1, null, 0, customerPhoneNo.toCharArray(), 2 );
            gcAndroidPrint.GcPrintText(true);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText( getReactApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * GcDrawText takes three text and size pairs. This helper fills only the second pair and
     * passes null with size 0 for the other two.
     */
    private void printCenterText( String text,  int size ) {
        if( this.gcAndroidPrint != null ) {
            gcAndroidPrint.GcDrawText( null, 0,  text.toCharArray(), size, null, 0 );
        }
    }

    /**
     * Fills only the first pair. Calls with "\n" and size 0 give the slip its spacing.
     */
    private void printLeftText( String text, int size ) {
        if( this.gcAndroidPrint != null ) {
            gcAndroidPrint.GcDrawText( text.toCharArray(), size, null, 0, null, 0 );
        }
    }

    /**
     * The key goes in the first pair at size 1 and the value in the third at size 0, with the
     * middle left empty.
     */
    private void printKeyValueText( String key, String value ) {
        if( this.gcAndroidPrint != null ) {
            gcAndroidPrint.GcDrawText( key.toCharArray(), 1, null, 0, value.toCharArray(), 0 );
        }
    }

    /**
     * Same layout as the two-argument form, but the caller chooses the size of both pairs.
     */
    private void printKeyValueText( String key, String value, int keyLength, int valueLength ) {
        if( this.gcAndroidPrint != null ) {
            gcAndroidPrint.GcDrawText( key.toCharArray(), keyLength, null, 0, value.toCharArray(), valueLength );
        }
    }

    /**
     * Fills all three pairs, the first two at size 1 and the third at size 0.
     */
    private void print3ItemsText( String itemA, String itemB, String itemC ) {
        if( this.gcAndroidPrint != null ) {
            gcAndroidPrint.GcDrawText( itemA.toCharArray(), 1, itemB.toCharArray(), 1, itemC.toCharArray(), 0 );
        }
    }

    @Override
    public @Nonnull String getName() {
        // JavaScript looks this module up in NativeModules by this name, so renaming it breaks
        // every caller.
        return "MyGCPrinter";
    }


    /**
     * The paper and heat messages play the default notification sound and show a long toast. The
     * finish message and unknown codes are ignored.
     */
    public class GcMsgHandler extends Handler {
        /**
         * startPrinterService builds this handler with the application's main looper, so messages
         * are handled on the main thread, where the toasts are shown.
         */
        GcMsgHandler( Looper mylooper ){
            super( mylooper );
        }

        /**
         * handleMessage catches any exception thrown here, such as one from a null Ringtone, so
         * the toast still appears.
         */
        void defaultMediaPlayer() throws Exception {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
            Ringtone defaultRingtone = RingtoneManager.getRingtone( getReactApplicationContext(), defaultRingtoneUri );
            defaultRingtone.play();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GCAndroidPrint.GC_MSG_FINISH:
                    break;
                case GCAndroidPrint.GC_MSG_PAPER:
                    try {
                        defaultMediaPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText( getReactApplicationContext(), "No paper!", Toast.LENGTH_LONG ).show();
                    break;
                case GCAndroidPrint.GC_MSG_HOT:
                    try {
                        defaultMediaPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText( getReactApplicationContext(), "Too hot!", Toast.LENGTH_LONG ).show();
                    break;
                default:
                    break;
            }
        }
    }
}
