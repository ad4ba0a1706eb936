package port.net;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microphone pick for game voice chat.
 *
 * On Android 12 and up a communication session routes over one chosen
 * device, Bluetooth, wired, USB and the phone mic included, so voice chat
 * can be pointed at a specific mic. Below Android 12 the list comes back
 * empty and only clearing the pick succeeds.
 */
public final class MicRoute {

  /**
   * The application context, so holding it statically keeps no Activity alive.
   */
  private static Context app;

  private MicRoute() {}

  public static void init(Context context) {
    if (context != null) app = context.getApplicationContext();
  }

  private static AudioManager audio() {
    return app == null ? null : (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
  }

  // One display name per device voice can be routed through, or null for
  // the device types that are not offered.
  private static String label(AudioDeviceInfo d) {
    // The product name can be null; it is trimmed so a blank name counts as empty.
    String name = d.getProductName() == null ? "" : d.getProductName().toString().trim();
    switch (d.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Phone microphone";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Wired headset";
      case AudioDeviceInfo.TYPE_USB_HEADSET: return name.isEmpty() ? "USB headset" : "USB: " + name;
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
        return name.isEmpty() ? "Bluetooth headset" : "Bluetooth: " + name;
      case AudioDeviceInfo.TYPE_HEARING_AID: return "Hearing aid";
      // A null label keeps the device out of list() and makes use() skip it.
      default: return null;
    }
  }

  // A key the list hands back and use() looks the device up by: the type
  // and the product name, with '=', ';' and newlines removed from the name.
  private static String key(AudioDeviceInfo d) {
    String name = d.getProductName() == null ? "" : d.getProductName().toString().trim();
    // Devices of the same type and product name get the same key; use() then routes to the first
    // one that matches.
    return d.getType() + ":" + name.replace("=", "").replace(";", "").replace("\n", "");
  }

  /** The routing targets as JSON, {"key","name"} per entry. Empty below
   *  Android 12, where the OS route cannot be chosen. */
  public static String list() {
    JSONArray out = new JSONArray();
    AudioManager am = audio();
    // getAvailableCommunicationDevices exists from API 31 (S).
    if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return out.toString();
    try {
      for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
        String name = label(d);
        if (name == null) continue;
        JSONObject o = new JSONObject();
        o.put("key", key(d));
        o.put("name", name);
        out.put(o);
      }
    } catch (Exception ignore) {}
    return out.toString();
  }

  /** Routes the voice session through the named device. The empty key
   *  clears the request and hands it back to the OS default. Returns
   *  whether the route was accepted. */
  public static boolean use(String key) {
    AudioManager am = audio();
    if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      // Below Android 12 nothing is changed; only a clearing request reports success.
      return key == null || key.isEmpty();
    }
    try {
      if (key == null || key.isEmpty()) {
        am.clearCommunicationDevice();
        return true;
      }
      for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
        // The label check limits use() to the devices list() offers.
        if (label(d) != null && key(d).equals(key)) {
          return am.setCommunicationDevice(d);
        }
      }
    } catch (RuntimeException ignore) {}
    // No matching device, or a runtime failure from the audio service.
    return false;
  }
}
