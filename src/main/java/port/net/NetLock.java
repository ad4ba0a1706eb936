package port.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Wi-Fi locks for multiplayer: a multicast lock for lobby discovery and a
 * low-latency lock while in a lobby.
 *
 * The locks are not reference counted, so each call just switches one on
 * or off.
 */
public final class NetLock {

  /**
   * The application context, so holding it statically keeps no Activity alive.
   */
  private static Context app;
  private static WifiManager.MulticastLock multicast;
  private static WifiManager.WifiLock latency;

  private NetLock() {}

  public static void init(Context context) {
    if (context != null) app = context.getApplicationContext();
  }

  private static WifiManager wifi() {
    return app == null ? null : (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
  }

  /** Let multicast discovery frames (lobby beacons) reach the socket at
   *  all. Without it the NIC may discard them as part of Wi-Fi power
   *  save. */
  public static synchronized boolean setListening(boolean on) {
    try {
      // Each lock is created once and reused. When Wi-Fi service is unavailable it stays null and
      // creation is retried on the next call.
      if (multicast == null) {
        WifiManager w = wifi();
        if (w == null) return false;
        multicast = w.createMulticastLock("partyport:lobbies");
        multicast.setReferenceCounted(false);
      }
      // The isHeld checks make repeated calls with the same value do nothing.
      if (on && !multicast.isHeld()) multicast.acquire();
      else if (!on && multicast.isHeld()) multicast.release();
      // Reports the lock's real state afterwards; any runtime failure reports false.
      return multicast.isHeld();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Hold the radio in its lowest-latency mode while in a lobby.
   *  The low-latency mode exists from API 29; before that high-perf is
   *  used instead. */
  public static synchronized boolean setInLobby(boolean on) {
    try {
      if (latency == null) {
        WifiManager w = wifi();
        if (w == null) return false;
        // The mode is fixed when the lock is created, so it is chosen only once per process.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        latency = w.createWifiLock(mode, "partyport:multiplayer");
        latency.setReferenceCounted(false);
      }
      if (on && !latency.isHeld()) latency.acquire();
      else if (!on && latency.isHeld()) latency.release();
      return latency.isHeld();
    } catch (RuntimeException e) {
      return false;
    }
  }
}
