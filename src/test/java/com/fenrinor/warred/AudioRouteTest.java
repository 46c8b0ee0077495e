/*
 * Robolectric tests of the AudioRoute plugin as MainActivity loads it. start() builds the
 * activity, fetches the plugin by name and registers one listener call for "routeChanged", so
 * every emitted event is stored on events. expect() lists the available communication devices on
 * the shadow AudioManager and calls setRoute. It then checks the answer, the chosen device and
 * that the last event equals the answer. The tests cover the preference order from API 31, cases
 * where no device can be set, getRoute and releaseAudio, re-routing on plug and unplug until
 * destroy, and the speakerphone and SCO path below API 31.
 */
package com.fenrinor.warred;

import static android.media.AudioDeviceInfo.TYPE_BLE_HEADSET;
import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_USB_DEVICE;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {
    private ActivityController<MainActivity> app;
    private AudioRoute plugin;
    private AudioManager am;
    /**
     * A single listener call for routeChanged: every event resolves it again and is appended to
     * its results, so lastEvent reads the newest one and counting the results gives the number
     * emitted.
     */
    private final PluginCall events = new PluginCall(new JSObject());

    /**
     * Each test calls this first, since app, plugin and am are assigned only here; the legacy test
     * changes SDK_INT before calling it.
     */
    private void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = (AudioRoute) app.get().getPlugin("AudioRoute");
        plugin.addListener("routeChanged", events);
        am = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static List<AudioDeviceInfo> devices(int... types) {
        List<AudioDeviceInfo> list = new ArrayList<>();
        for (int type : types) list.add(device(type));
        return list;
    }

    /** Calls setRoute as JS does; a null route sends no "route" key. */
    private JSObject setRoute(String route) {
        JSObject data = new JSObject();
        if (route != null) data.put("route", route);
        PluginCall call = new PluginCall(data);
        plugin.setRoute(call);
        return call.getResults().get(0);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been emitted yet.
     */
    private JSObject lastEvent() {
        List<JSObject> all = events.getResults();
        return all.get(all.size() - 1);
    }

    /** With the given communication devices listed, setRoute(route) makes active and the device. */
    private void expect(String active, int device, String route, int... types) {
        // This replaces the device list each time, so a row never sees devices left over from an
        // earlier row.
        shadowOf(am).setAvailableCommunicationDevices(devices(types));
        JSObject answer = setRoute(route);
        // Each assertion message carries the route and the listed device types, so a failing row
        // can be told apart from the others.
        String label = route + " " + Arrays.toString(types);
        assertEquals(label, route == null ? "auto" : route, answer.optString("route"));
        assertEquals(label, active, answer.optString("active"));
        assertEquals(label, device, am.getCommunicationDevice().getType());
        // The event must match the answer field for field, compared through its JSON text.
        assertEquals(label, answer.toString(), lastEvent().toString());
    }

    @Test
    public void setRouteChoosesCommunicationDeviceAndEmits() {
        start();
        // This is counted after start, so any events emitted during start are excluded and exactly
        // one event per setRoute is checked.
        int before = events.getResults().size();
        expect("bluetooth", TYPE_BLUETOOTH_SCO, "bluetooth", TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_SCO);
        // Choosing a communication device also switches the audio mode to in-communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(before + 1, events.getResults().size());
    }

    @Test
    public void eachPreferenceWithItsDevicePresentAndAbsent() {
        start();
        int spk = TYPE_BUILTIN_SPEAKER;
        // Arguments per row: expected active name, expected device type, requested route, then the
        // listed devices; a BLE headset counts as bluetooth and a USB device as wired.
        expect("bluetooth", TYPE_BLE_HEADSET, "bluetooth", spk, TYPE_BLE_HEADSET, TYPE_WIRED_HEADSET);
        // A preferred device that is absent falls back to the speaker, even when a wired headset
        // or earpiece is listed, as this row and the other fallback rows show.
        expect("speaker", spk, "bluetooth", spk, TYPE_WIRED_HEADSET, TYPE_BUILTIN_EARPIECE);
        expect("wired", TYPE_USB_DEVICE, "wired", spk, TYPE_USB_DEVICE, TYPE_BLUETOOTH_SCO);
        expect("speaker", spk, "wired", spk, TYPE_BLUETOOTH_SCO, TYPE_BUILTIN_EARPIECE);
        expect("earpiece", TYPE_BUILTIN_EARPIECE, "earpiece", spk, TYPE_BUILTIN_EARPIECE);
        expect("speaker", spk, "earpiece", spk, TYPE_BLUETOOTH_SCO);
        expect("speaker", spk, "speaker", spk, TYPE_BLUETOOTH_SCO, TYPE_WIRED_HEADSET);
        // auto: bluetooth, then wired, then the speaker, never the earpiece
        expect("bluetooth", TYPE_BLUETOOTH_SCO, "auto", spk, TYPE_WIRED_HEADSET, TYPE_BLUETOOTH_SCO);
        expect("wired", TYPE_WIRED_HEADSET, "auto", spk, TYPE_WIRED_HEADSET, TYPE_BUILTIN_EARPIECE);
        expect("speaker", spk, "auto", TYPE_BUILTIN_EARPIECE, spk);
        // a missing or unknown route is routed as auto
        expect("wired", TYPE_WIRED_HEADSET, null, spk, TYPE_WIRED_HEADSET);
        expect("bluetooth", TYPE_BLUETOOTH_SCO, "loud", spk, TYPE_BLUETOOTH_SCO);
    }

    @Test
    public void activeStaysWhenNoDeviceCanBeSet() {
        start();
        // This sets wired as the active route that the next two cases must keep.
        expect("wired", TYPE_WIRED_HEADSET, "wired", TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET);
        // no speaker to fall back on: routing is left as it was
        expect("wired", TYPE_WIRED_HEADSET, "bluetooth", TYPE_BUILTIN_EARPIECE);
        // the system refuses the device
        shadowOf(am).lockCommunicationDevice(true);
        shadowOf(am).setAvailableCommunicationDevices(devices(TYPE_BUILTIN_SPEAKER));
        // The refused set leaves active at the earlier wired route, and the emitted event reports
        // the same.
        assertEquals("wired", setRoute("speaker").optString("active"));
        assertEquals("wired", lastEvent().optString("active"));
    }

    @Test
    public void getRouteAndReleaseAudio() {
        start();
        expect("earpiece", TYPE_BUILTIN_EARPIECE, "earpiece", TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE);
        PluginCall get = new PluginCall(new JSObject());
        plugin.getRoute(get);
        // getRoute reports both the requested route and the active one.
        assertEquals("{\"route\":\"earpiece\",\"active\":\"earpiece\"}", get.getResults().get(0).toString());

        PluginCall release = new PluginCall(new JSObject());
        plugin.releaseAudio(release);
        // releaseAudio clears the communication device and returns the mode to normal; its answer
        // keeps the requested route but reports speaker as active.
        assertNull(am.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals("{\"route\":\"earpiece\",\"active\":\"speaker\"}", release.getResults().get(0).toString());

        // a plug after the release leaves normal audio alone until JS sets a route again
        shadowOf(am).addAvailableCommunicationDevice(device(TYPE_WIRED_HEADSET), true);
        assertNull(am.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        setRoute("auto");
        // Once a route is set again, a plug re-routes and emits.
        shadowOf(am).addAvailableCommunicationDevice(device(TYPE_BLUETOOTH_SCO), true);
        assertEquals("bluetooth", lastEvent().optString("active"));
    }

    @Test
    public void plugAndUnplugReRouteUntilDestroyed() {
        start();
        shadowOf(am).setAvailableCommunicationDevices(devices(TYPE_BUILTIN_SPEAKER));
        setRoute("auto");
        AudioDeviceInfo headset = device(TYPE_BLUETOOTH_SCO);

        // Under auto, each plug or unplug must re-route and emit: the headset takes over, and
        // removing it returns to the speaker.
        shadowOf(am).addAvailableCommunicationDevice(headset, true);
        assertEquals("bluetooth", lastEvent().optString("active"));
        assertEquals(TYPE_BLUETOOTH_SCO, am.getCommunicationDevice().getType());
        shadowOf(am).removeAvailableCommunicationDevice(headset, true);
        assertEquals("speaker", lastEvent().optString("active"));
        assertEquals(TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());

        // Destroying the activity runs the plugin's destroy hook, and after that a plug must emit
        // nothing.
        app.destroy();
        int seen = events.getResults().size();
        shadowOf(am).addAvailableCommunicationDevice(headset, true);
        assertEquals(seen, events.getResults().size());
    }

    @Test
    public void legacyPathBelowApi31() {
        // This is set before start, so every plugin call in this test sees API level 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        start();
        JSObject answer = setRoute("speaker");
        assertEquals("speaker", answer.optString("active"));
        // Below API 31, routing shows through the speakerphone and Bluetooth SCO flags rather than
        // through a communication device.
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(answer.toString(), lastEvent().toString());

        // bluetooth preferred but absent: earpiece, not the speaker
        assertEquals("earpiece", setRoute("bluetooth").optString("active"));
        assertFalse(am.isSpeakerphoneOn());
        // With no Bluetooth device or headset among the output devices, auto falls back to the
        // speaker.
        assertEquals("speaker", setRoute("auto").optString("active"));

        // Below API 31 the test lists output devices, not communication devices.
        shadowOf(am).setOutputDevices(devices(TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_SCO));
        assertEquals("bluetooth", setRoute("auto").optString("active"));
        assertTrue(am.isBluetoothScoOn());
        assertFalse(am.isSpeakerphoneOn());

        // earpiece with a headset plugged in reports "wired"
        shadowOf(am).setOutputDevices(devices(TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET));
        assertEquals("wired", setRoute("earpiece").optString("active"));
        assertFalse(am.isBluetoothScoOn());
        assertFalse(am.isSpeakerphoneOn());

        setRoute("speaker");
        // releaseAudio is passed a null call here and must still reset the flags and the mode.
        plugin.releaseAudio(null);
        assertFalse(am.isSpeakerphoneOn());
        assertFalse(am.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }
}
