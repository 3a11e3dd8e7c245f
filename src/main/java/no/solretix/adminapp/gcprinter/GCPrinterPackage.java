/*
 * Registers GCPrinterModule with React Native. Each createNativeModules call builds a new module
 * around the given context, and the package supplies no view managers.
 */
package no.solretix.adminapp.gcprinter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class GCPrinterPackage implements ReactPackage {

    @Override
    public  @Nonnull List<NativeModule> createNativeModules(  @Nonnull ReactApplicationContext reactContext   ) {
        List<NativeModule> modules = new ArrayList<>();
        // The only module in the list, exposed to JavaScript under the name its getName returns.
        modules.add( new GCPrinterModule( reactContext ) );
        return modules;
    }

    @Override
    public  @Nonnull List<ViewManager> createViewManagers( @Nonnull ReactApplicationContext reactContext ) {
        return Collections.emptyList();
    }
}
