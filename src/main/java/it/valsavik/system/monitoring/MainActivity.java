/*
 * Starts the Capacitor bridge activity with GenericsPlugin registered before super.onCreate builds
 * the bridge, so web calls reach it.
 */
package it.valsavik.system.monitoring;

import android.os.Bundle;

import com.fentavel.plugins.utils.GenericsPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(GenericsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
