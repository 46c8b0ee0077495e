/*
 * Hosts the app in a bridge activity that loads the AudioRoute plugin, then asks the system to
 * start KeepAliveService as a foreground service on each creation.
 */
package com.fenrinor.warred;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge starts.
        registerPlugin(AudioRoute.class);
        super.onCreate(savedInstanceState);
        ContextCompat.startForegroundService(this, new Intent(this, KeepAliveService.class));
    }
}
