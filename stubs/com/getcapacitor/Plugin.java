// Stand-in for Capacitor's Plugin: the base of a native plugin. The bridge (BridgeActivity)
// gives it its activity as context, calls load() and, when it is destroyed, handleOnDestroy().
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    Context context;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public Context getContext() {
        return context;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    // JS registers a call here to receive an event each time it is emitted.
    public void addListener(String eventName, PluginCall call) {
        // Takes the event name as an argument, unlike Capacitor, whose addListener reads it from
        // the call's eventName.
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }
}
