/*
 * A Capacitor plugin that routes call-style audio between Bluetooth, wired headsets, the earpiece
 * and the speaker, following a preference string set from JavaScript. setRoute stores the
 * preference and calls applyRoute. applyRoute puts the AudioManager into communication mode and
 * hands off to applyModern on API 31+ or applyLegacy below that. It then emits routeChanged with
 * the preference and the route actually in use. On API 31+ a device callback registered in load
 * re-applies the preference whenever devices come or go, unless releaseAudio has set the released
 * flag; releaseAudio undoes the routing and returns the mode to normal.
 */
package com.fenrinor.warred;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "AudioRoute")
public class AudioRoute extends Plugin {
    private AudioManager am;
    /**
     * Any value other than the four named routes falls into the auto branch of both applyModern
     * and applyLegacy.
     */
    private String pref = "auto";   // auto | bluetooth | wired | earpiece | speaker
    /**
     * Last route reported as in use; applyModern changes it only when setCommunicationDevice
     * succeeds, so a failed or skipped switch keeps the previous value.
     */
    private String active = "speaker";
    private AudioDeviceCallback deviceCallback;
    /**
     * Set by releaseAudio and cleared by setRoute: while set, device changes leave audio alone.
     */
    private boolean released;
    /**
     * Device callbacks are delivered through this handler, so they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // API 31+: react to wired / Bluetooth plug-unplug
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
            deviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    onDeviceChange();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    onDeviceChange();
                }
            };
            try {
                // A registration failure is swallowed, and routing then changes only on explicit
                // setRoute calls.
                am.registerAudioDeviceCallback(deviceCallback, main);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // deviceCallback stays null below API 31 or when no AudioManager was obtained, so nothing
        // is unregistered then.
        if (deviceCallback != null && am != null) {
            try {
                am.unregisterAudioDeviceCallback(deviceCallback);
            } catch (Exception ignored) {
            }
        }
    }

    private void onDeviceChange() {
        // Re-applies the current preference on every add or remove and emits routeChanged, unless
        // releaseAudio has ended the session.
        if (released) return;
        applyRoute();
    }

    @PluginMethod
    public void setRoute(PluginCall call) {
        // A missing route means auto, and clearing released lets later device changes re-apply
        // this preference.
        pref = call.getString("route", "auto");
        released = false;
        applyRoute();
        call.resolve(result());
    }

    @PluginMethod
    public void getRoute(PluginCall call) {
        call.resolve(result());
    }

    @PluginMethod
    public void releaseAudio(PluginCall call) {
        // Drop our communication device / BT SCO, stop forcing the speaker, exit comms mode.
        released = true;
        try {
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        am.clearCommunicationDevice();
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        am.stopBluetoothSco();
                    } catch (Exception ignored) {
                    }
                    am.setBluetoothScoOn(false);
                    am.setSpeakerphoneOn(false);
                }
                am.setMode(AudioManager.MODE_NORMAL);
            }
            // After a release the reported active route is always speaker, whatever device was in
            // use before.
            active = "speaker";
        } catch (Exception ignored) {
        }
        // A null call is tolerated, so this method can run without a plugin call to resolve.
        if (call != null) call.resolve(result());
    }

    private JSObject result() {
        JSObject r = new JSObject();
        r.put("route", pref);
        r.put("active", active);
        return r;
    }

    private void applyRoute() {
        try {
            // This early return leaves applyRoute entirely, so no routeChanged event is sent when
            // there is no AudioManager.
            if (am == null) return;
            // The mode is set on every apply, device-change re-applies included; any routing
            // exception is swallowed and the event below still reports whatever active holds.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                applyModern();
            } else {
                applyLegacy();
            }
        } catch (Exception ignored) {
            // never crash over routing
        }
        JSObject data = new JSObject();
        data.put("route", pref);
        data.put("active", active);
        notifyListeners("routeChanged", data);
    }

    // API 31+ : pick an AudioDeviceInfo from the available communication devices
    private void applyModern() {
        // Each type slot keeps the last matching device in list order, so with two Bluetooth
        // devices the later one is used.
        List<AudioDeviceInfo> devs = am.getAvailableCommunicationDevices();
        AudioDeviceInfo bt = null;
        AudioDeviceInfo wired = null;
        AudioDeviceInfo ear = null;
        AudioDeviceInfo spk = null;
        for (AudioDeviceInfo d : devs) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                bt = d;
            } else if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) {
                wired = d;
            } else if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                ear = d;
            } else if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                spk = d;
            }
        }

        // Example: pref "wired" with no wired device gives target = speaker and act = "speaker";
        // if no speaker is listed either, target stays null, nothing is switched and active is
        // unchanged.
        AudioDeviceInfo target = null;
        String act = "speaker";
        if ("bluetooth".equals(pref)) {
            target = (bt != null) ? bt : spk;
            act = (bt != null) ? "bluetooth" : "speaker";
        } else if ("wired".equals(pref)) {
            target = (wired != null) ? wired : spk;
            act = (wired != null) ? "wired" : "speaker";
        } else if ("earpiece".equals(pref)) {
            target = (ear != null) ? ear : spk;
            act = (ear != null) ? "earpiece" : "speaker";
        } else if ("speaker".equals(pref)) {
            target = spk;
            act = "speaker";
        } else { // auto: bluetooth > wired > speaker
            // Auto never picks the earpiece; without Bluetooth or wired it goes to the speaker.
            if (bt != null) {
                target = bt;
                act = "bluetooth";
            } else if (wired != null) {
                target = wired;
                act = "wired";
            } else {
                target = spk;
                act = "speaker";
            }
        }

        if (target != null) {
            try {
                // The previous communication device is cleared before the new one is set.
                am.clearCommunicationDevice();
            } catch (Exception ignored) {
            }
            // When the switch is refused, active keeps its old value even though routeChanged is
            // still emitted.
            boolean ok = am.setCommunicationDevice(target);
            if (ok) active = act;
        }
    }

    // API < 31 : legacy routing
    private void applyLegacy() {
        // Presence is read from the current output devices, not from the device callback.
        boolean bt = isLegacyBtConnected();
        boolean wired = isLegacyWiredConnected();

        boolean useBt = false, useSpk = false;
        // With pref "bluetooth" and no SCO device, both flags stay false, so the else branch below
        // stops SCO, turns the speaker off and reports wired or earpiece.
        if ("bluetooth".equals(pref)) useBt = bt;
        else if ("speaker".equals(pref)) useSpk = true;
        else if ("earpiece".equals(pref)) useBt = false; // start from default, no bt/spk
        else if ("wired".equals(pref)) useBt = false;
        else {
            if (bt) useBt = true;
            else if (wired) useBt = false;
            else useSpk = true;
        }

        if (useBt) {
            am.setSpeakerphoneOn(false);
            try {
                am.startBluetoothSco();
            } catch (Exception ignored) {
            }
            am.setBluetoothScoOn(true);
            active = "bluetooth";
        } else {
            try {
                am.stopBluetoothSco();
            } catch (Exception ignored) {
            }
            am.setBluetoothScoOn(false);
            am.setSpeakerphoneOn(useSpk);
            // The wired and earpiece preferences both just turn off SCO and the speaker, and the
            // label depends only on whether a wired output is present. Example: pref "earpiece"
            // with a headset plugged in reports "wired".
            active = useSpk ? "speaker" : (wired ? "wired" : "earpiece");
        }
    }

    private boolean isLegacyBtConnected() {
        try {
            AudioDeviceInfo[] ds = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : ds) {
                // Only SCO counts here, while applyModern also accepts BLE headsets.
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean isLegacyWiredConnected() {
        try {
            AudioDeviceInfo[] ds = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : ds) {
                int t = d.getType();
                // USB_DEVICE is not counted here, while applyModern treats it as wired.
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
