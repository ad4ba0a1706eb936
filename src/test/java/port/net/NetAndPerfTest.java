/*
 * Calls the static entry points of MicRoute, NetLock, DeviceStats and ThreadDump against
 * Robolectric's audio, Wi-Fi, battery and power shadows, then checks the JSON or text they return
 * and the system state they change. Each test calls its class's init with the application first.
 */
package port.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import port.perf.DeviceStats;
import port.perf.ThreadDump;

/** The static calls the game's scripts make for voice chat, Wi-Fi and device numbers. */
@RunWith(RobolectricTestRunner.class)
public class NetAndPerfTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a device of the given type, then sets its name by reflection on the device's port,
     * since the builder is given only the type.
     */
    static AudioDeviceInfo device(int type, String name) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(d, "mPort"), "mName", name);
        return d;
    }

    @Test public void micRouteOffersLabelledDevicesAndRoutesByKey() throws Exception {
        MicRoute.init(app);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo phone = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Phone"),
                bt = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds;=1"),
                speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Spk");
        // The speaker is available too but must not be listed, leaving two entries in this order.
        shadowOf(am).setAvailableCommunicationDevices(List.of(phone, speaker, bt));
        JSONArray list = new JSONArray(MicRoute.list());
        assertEquals(2, list.length());
        assertEquals("Phone microphone", list.getJSONObject(0).getString("name"));
        assertEquals("Bluetooth: Buds;=1", list.getJSONObject(1).getString("name"));
        // The key is the type number, 7 for Bluetooth SCO, a colon and the name without ';' and
        // '=', while the shown name keeps them.
        assertEquals("7:Buds1", list.getJSONObject(1).getString("key"));

        assertTrue(MicRoute.use("7:Buds1"));
        assertSame(bt, am.getCommunicationDevice());
        // The speaker's key and an unknown name are refused and leave the Bluetooth route in
        // place.
        assertFalse(MicRoute.use("2:Spk"));
        assertFalse(MicRoute.use("7:Other"));
        assertSame(bt, am.getCommunicationDevice());
        // An empty key clears the communication device.
        assertTrue(MicRoute.use(""));
        assertNull(am.getCommunicationDevice());
    }

    @Test public void netLockHoldsAndReleasesTheWifiLocks() {
        NetLock.init(app);
        WifiManager w = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Each flag holds its own Wi-Fi lock and each call returns the flag just set; setting
        // listening twice still holds one lock, so two are active.
        assertTrue(NetLock.setListening(true));
        assertTrue(NetLock.setInLobby(true));
        assertTrue(NetLock.setListening(true));
        assertEquals(2, shadowOf(w).getActiveLockCount());
        // Turning listening off returns false even though the lobby lock is still held.
        assertFalse(NetLock.setListening(false));
        assertFalse(NetLock.setInLobby(false));
        assertEquals(0, shadowOf(w).getActiveLockCount());
    }

    @Test public void deviceStatsReadsBatteryAndThermal() throws Exception {
        DeviceStats.init(app);
        // Temperature is in tenths of a degree, so 312 gives 31.2; level over scale, 45 / 50,
        // gives 90 percent; a USB plug counts as charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        JSONObject s = new JSONObject(DeviceStats.stats());
        assertEquals(31.2, s.getDouble("battery_c"), 1e-9);
        assertEquals(90, s.getInt("battery_pct"));
        assertTrue(s.getBoolean("charging"));
        assertEquals("severe", s.getString("thermal"));
    }

    @Test public void threadDumpMarksTheCallingThread() throws Exception {
        // Robolectric's Process.myTid() is the Java thread id; the kernel's id of this thread:
        String tid = new File("/proc/thread-self").getCanonicalFile().getName();
        String pid = String.valueOf(ProcessHandle.current().pid());
        String dump = ThreadDump.dump(Integer.parseInt(tid));
        // The dump starts with the main thread, whose kernel id equals the process id, indented by
        // two spaces.
        assertTrue(dump, dump.startsWith("  " + pid + " "));
        // The calling thread's line shows state R and ends with the marker, and the marker must
        // appear exactly once.
        assertTrue(dump, Pattern.compile("(?m)^  " + tid + " .+ R .*  <- game$").matcher(dump).find());
        assertEquals(dump, dump.indexOf("<- game"), dump.lastIndexOf("<- game"));
    }
}
