package port.perf;

import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A per-thread dump of this process for the freeze watchdog: for every
 * task its name, state, current syscall, wait channel and, for fd-bound
 * calls, the file behind the fd.
 */
public final class ThreadDump {

  /** aarch64 syscall numbers we want to name. /proc/<tid>/syscall shows
   *  the raw number and never the name. */
  private static final Map<String, String> CALLS = new HashMap<>();
  static {
    // Syscall numbers differ per architecture; these names hold only for aarch64.
    String[][] t = {
        {"22", "epoll_pwait"}, {"29", "ioctl"}, {"56", "openat"},
        {"63", "read"}, {"64", "write"}, {"72", "pselect6"},
        {"73", "ppoll"}, {"98", "futex"}, {"101", "nanosleep"},
        {"115", "clock_nanosleep"}, {"203", "connect"}, {"206", "sendto"},
        {"207", "recvfrom"}, {"211", "sendmsg"}, {"212", "recvmsg"},
        {"278", "getrandom"}};
    for (String[] e : t) CALLS.put(e[0], e[1]);
  }

  private ThreadDump() {}

  /** The kernel thread id of whatever calls this. */
  public static int myTid() {
    return android.os.Process.myTid();
  }

  /**
   * One line per thread: tid, name, state, the syscall it is in, its wait
   * channel and, for fd-bound calls, the file. The thread with the given
   * tid is marked as the game thread. The dump is also logged.
   */
  public static String dump(int gameTid) {
    StringBuilder sb = new StringBuilder();
    File[] tasks = new File("/proc/self/task").listFiles();
    if (tasks == null) return "(no /proc/self/task)";
    // A numeric sort puts tid 100 after 99, where a string sort would not. Names that are not
    // numbers sort first as -1.
    Arrays.sort(tasks, (a, b) -> Integer.compare(num(a.getName()), num(b.getName())));
    for (File task : tasks) {
      // `stat` is "tid (comm) state ...". comm may itself contain spaces or
      // parentheses, so anchor on the first '(' and the last ')'.
      String stat = line(new File(task, "stat"));
      int o = stat.indexOf('('), e = stat.lastIndexOf(')');
      String comm = o >= 0 && e > o ? stat.substring(o + 1, e) : "?";
      // The state is two characters past the last ')': in "123 (my thread) S 1", that gives 'S'.
      String state = e > 0 && stat.length() > e + 2 ? stat.substring(e + 2, e + 3) : "?";
      String sys = line(new File(task, "syscall")); // number + args, or "running"
      // An unreadable syscall file shows as "?".
      String call = sys.isEmpty() ? "?" : sys;
      String arg = "";
      if (!sys.isEmpty() && !sys.equals("running")) {
        String[] f = sys.split(" ");
        // Numbers missing from CALLS are shown raw, e.g. "syscall 57".
        call = CALLS.containsKey(f[0]) ? CALLS.get(f[0]) : "syscall " + f[0];
        // For an fd-bound call the file is one Os.readlink away.
        if (f.length > 1 && Arrays.asList("63", "64", "203", "206", "207", "211", "212")
            .contains(f[0])) {
          try {
            // The kernel prints the arguments in hex, which Long.decode accepts: "0x1b" gives fd
            // 27.
            long fd = Long.decode(f[1]);
            // The fd may have closed since the syscall line was read; the readlink failure is
            // ignored and no file is shown.
            arg = " fd " + fd + " -> " + Os.readlink("/proc/self/fd/" + fd);
          } catch (Exception ignore) {}
        }
      }
      String wchan = line(new File(task, "wchan")); // best-effort: may read 0
      sb.append("  ").append(task.getName()).append(' ').append(comm).append(' ')
          .append(state).append(' ').append(call);
      // A wait channel of "0" or an empty one is left out.
      if (!wchan.isEmpty() && !wchan.equals("0")) sb.append(" [").append(wchan).append(']');
      sb.append(arg);
      if (num(task.getName()) == gameTid) sb.append("  <- game");
      sb.append('\n');
    }
    String out = sb.toString();
    Log.w("PartyPort", "freeze watchdog, threads:\n" + out);
    return out;
  }

  /**
   * -1 for anything that is not a number, so it never matches a real tid.
   */
  private static int num(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return -1; } }

  /**
   * Only the first line, trimmed; any read error gives "" so callers never get null.
   */
  private static String line(File f) {
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String s = r.readLine();
      return s == null ? "" : s.trim();
    } catch (Exception e) {
      return "";
    }
  }
}
