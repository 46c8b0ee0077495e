// Stand-in for Capacitor's PluginCall: one call from JS with the data it sent. Each answer is
// kept for the JS side to read; a listener call is resolved again on each event.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

public class PluginCall {
    private final JSObject data;
    private final List<JSObject> results = new ArrayList<>();

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject result) {
        // Only stores the result; Capacitor's PluginCall sends it to the WebView.
        results.add(result);
    }

    public List<JSObject> getResults() {
        return results;
    }
}
