package port.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects the app's and the device's logs into one zip the player can
 * attach to a report: device facts, logcat, the .log files that sit in
 * logs/ directories, the config .ini files, the last conversion status and
 * the newest telemetry files.
 */
final class LogExport {

  /**
   * Request code run() passes with the save dialog; the activity result that carries this code
   * holds the Uri to hand to save().
   */
  static final int REQ_SAVE = 7;

  // The tail of a log holds whatever is wrong now, so that is the part kept.
  static final int MAX_FILE = 8 * 1024 * 1024;

  // Only the newest telemetry files are sent.
  static final int MAX_TELEMETRY_FILES = 5;

  private LogExport() {}

  /** Ask where to save it with the system dialog, then build it there. */
  static void run(Activity a) {
    // Locale.US keeps the digits ASCII on any device locale, and the pattern leaves out ':' and
    // spaces so the name is valid as a file name.
    String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date());
    String name = "PartyPort-logs-" + stamp + ".zip";
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/zip")
        .putExtra(Intent.EXTRA_TITLE, name);
    // ACTION_CREATE_DOCUMENT can have no handler on the device; the launch failure then becomes a
    // toast instead of a crash.
    try {
      a.startActivityForResult(i, REQ_SAVE);
    } catch (Exception e) {
      ((KitActivity) a).toast("This phone has no save dialog: " + e.getMessage());
    }
  }

  /** The destination the dialog returned. Build and write it off the UI thread. */
  static void save(Activity a, Uri out) {
    ((KitActivity) a).toast("Collecting the logs...");
    // Reading and zipping the files and logcat runs on this thread; every toast from here must go
    // back through runOnUiThread.
    new Thread(() -> {
      try {
        // The zip is built fully into the cache first and then copied to the chosen Uri. Every
        // export reuses this one file name.
        File tmp = new File(a.getCacheDir(), "logs.zip");
        build(a, tmp);
        try (OutputStream os = a.getContentResolver().openOutputStream(out);
             InputStream is = new FileInputStream(tmp)) {
          os.write(KitActivity.readAll(is));
        }
        // Reached only when the copy succeeds; after a failure the cache file is left in place and
        // is overwritten by the next export.
        tmp.delete();
        a.runOnUiThread(() -> ((KitActivity) a)
            .toast("Logs saved. Send that file with your report."));
      } catch (Exception e) {
        a.runOnUiThread(() -> ((KitActivity) a)
            .toast("Could not export the logs: " + e.getMessage()));
      }
    }, "log-export").start();
  }

  /** Write everything into the zip, opening and closing the streams. */
  static void build(Activity a, File zip) throws Exception {
    // Null when shared storage is unavailable; the external logs, configs, status and telemetry
    // are then left out.
    File ext = a.getExternalFilesDir(null);
    // Closing the ZipOutputStream writes the zip's central directory, so the file is complete only
    // once this block ends, before save() copies it.
    try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip))) {
      // Device facts first.
      StringBuilder sb = new StringBuilder();
      sb.append("app ").append(((KitActivity) a).appVersion()).append('\n');
      sb.append("device ").append(Build.MANUFACTURER).append(' ')
          .append(Build.MODEL).append(" (").append(Build.DEVICE).append(")\n");
      sb.append("android ").append(Build.VERSION.RELEASE)
          .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
      sb.append("abi ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
      sb.append("chip ")
          .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              ? Build.SOC_MANUFACTURER + ' ' + Build.SOC_MODEL : Build.HARDWARE)
          .append('\n');
      sb.append("exported ").append(new Date()).append('\n');
      put(zo, "info.txt", sb.toString().getBytes(StandardCharsets.UTF_8));
      put(zo, "logcat.txt", logcat());
      Set<String> logNames = new HashSet<>();
      // The .log files in logs/ directories of the internal files dir.
      for (File f : findLogs(a.getFilesDir(), 4))
        put(zo, logEntry(logNames, f), read(f));
      if (ext != null) {
        for (File f : findLogs(ext, 3))
          put(zo, logEntry(logNames, f), read(f));
        // The .ini files in config/.
        File[] inis = new File(ext, "config").listFiles(
            (dir, name) -> name.endsWith(".ini"));
        // listFiles returns null when config/ does not exist.
        if (inis != null)
          for (File f : inis)
            put(zo, "config/" + f.getName(), read(f));
        // The status of the last conversion, when there is one.
        File status = new File(ext, "convert_status.json");
        if (status.isFile())
          put(zo, "convert_status.json", read(status));
        // The newest telemetry files, by modification time.
        File[] tele = new File(ext, "telemetry").listFiles(File::isFile);
        if (tele != null) {
          // Newest first, so the loop below takes the first MAX_TELEMETRY_FILES entries; fewer are
          // sent when fewer exist.
          Arrays.sort(tele, (x, y) ->
              Long.compare(y.lastModified(), x.lastModified()));
          for (int i = 0; i < Math.min(MAX_TELEMETRY_FILES, tele.length); i++)
            put(zo, "telemetry/" + tele[i].getName(), read(tele[i]));
        }
      }
    }
  }

  /** The files named .log that sit directly in a directory called logs,
   *  searched up to depth levels down. payload/ and telemetry/ are not
   *  descended into. */
  static List<File> findLogs(File dir, int depth) {
    ArrayList<File> out = new ArrayList<>();
    // depth counts down per level; at 0 the directory's own files are still checked, and below 0
    // nothing is listed.
    if (dir == null || depth < 0) return out;
    File[] ls = dir.listFiles();
    if (ls == null) return out;
    for (File f : ls) {
      if (f.isDirectory()) {
        if (f.getName().equals("payload")) continue;
        if (f.getName().equals("telemetry")) continue; // handled separately: only newest few
        out.addAll(findLogs(f, depth - 1));
      } else if (f.getName().endsWith(".log") && dir.getName().equals("logs")) {
        out.add(f);
      }
    }
    return out;
  }

  /**
   * A log's name in the zip: game-log/ and its file name, or its whole path once another logs/
   * directory has given a file that name (a zip can't hold one name twice).
   */
  static String logEntry(Set<String> taken, File f) {
    return "game-log" + (taken.add(f.getName()) ? "/" + f.getName() : f.getAbsolutePath());
  }

  /** The last 20000 logcat lines, bounded so a long session does not stall
   *  the export on a huge dump. */
  static byte[] logcat() {
    try {
      // -d dumps and exits instead of following, -t keeps only the last lines, and -v time adds
      // timestamps. stderr is merged so an error text lands in the file too.
      Process p = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "20000")
          .redirectErrorStream(true).start();
      // The output is drained before waitFor; waiting first could block logcat on a full pipe.
      byte[] out = KitActivity.readAll(p.getInputStream());
      p.waitFor();
      return out;
    } catch (Exception e) {
      // A failure is written into logcat.txt as text, so the export itself still completes.
      return ("logcat not available: " + e).getBytes(StandardCharsets.UTF_8);
    }
  }

  /** The tail of a file that may be megabytes long, truncated to the cap. */
  static byte[] read(File f) throws Exception {
    try (InputStream is = new FileInputStream(f)) {
      byte[] all = KitActivity.readAll(is);
      // Only the last MAX_FILE bytes are kept: a 10 MiB file loses its first 2 MiB.
      return all.length <= MAX_FILE ? all
          : Arrays.copyOfRange(all, all.length - MAX_FILE, all.length);
    }
  }

  /**
   * Each entry is opened, written and closed before the next; ZipOutputStream allows only one open
   * entry.
   */
  static void put(ZipOutputStream zo, String name, byte[] data) throws Exception {
    zo.putNextEntry(new ZipEntry(name));
    zo.write(data);
    zo.closeEntry();
  }
}
