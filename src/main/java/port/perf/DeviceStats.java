package port.perf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * Per-device numbers as JSON: the chip as the vendor names it, the battery
 * temperature, level and charging state, and the thermal status.
 */
public final class DeviceStats {

  private static Context app;

  private DeviceStats() {}

  public static void init(Context context) {
    if (context != null) app = context.getApplicationContext();
  }

  /** A JSON object, always, even when some numbers are missing. */
  public static String stats() {
    JSONObject out = new JSONObject();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The SOC fields exist from API 31; older devices report Build.HARDWARE.
        out.put("soc", Build.SOC_MANUFACTURER + ' ' + Build.SOC_MODEL);
      } else {
        out.put("soc", Build.HARDWARE);
      }
      // Without init() only "soc" is reported.
      if (app == null) return out.toString();

      // BATTERY_CHANGED is sticky, so a null receiver is the documented
      // way to read it and costs no registration.
      Intent b = app.registerReceiver(null,
          new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (b != null) {
        int temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        // The extra is in tenths of a degree Celsius: 312 becomes 31.2.
        if (temp != Integer.MIN_VALUE) out.put("battery_c", temp / 10.0);
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent: level 45 of scale 50 gives 90. An unknown level or a zero scale leaves
        // the field out.
        if (level >= 0 && scale > 0) out.put("battery_pct", level * 100 / scale);
        // 0 means on battery; any plug type counts as charging.
        out.put("charging", b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
          // Ordered to match the thermal status values 0 to 6; any other value is written as its
          // number.
          String[] names = {"none", "light", "moderate", "severe",
                            "critical", "emergency", "shutdown"};
          int s = pm.getCurrentThermalStatus();
          out.put("thermal", s >= 0 && s < names.length ? names[s] : String.valueOf(s));
        }
      }
    } catch (Exception e) {
      // A partial object is still returned.
    }
    return out.toString();
  }
}
