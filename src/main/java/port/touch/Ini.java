package port.touch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal reader/writer for key=value .ini files. Lines that are not key=value
 * pairs (comments, blanks, anything without '=') are preserved verbatim.
 */
public class Ini {
    public final File file;

    public Ini(File file) {
        this.file = file;
    }

    public List<String> lines() {
        List<String> out = new ArrayList<>();
        if (!file.exists()) return out;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) out.add(line);
        } catch (Exception ignored) { }
        return out;
    }

    /** Returns the key part of a line, or null if the line is not a key=value pair. */
    static String keyOf(String line) {
        String t = line.trim();
        if (t.startsWith(";") || t.startsWith("#") || !t.contains("=")) return null;
        // The key is the text before the first '=', trimmed. For example, " Port = 80=x" gives
        // "Port".
        return t.substring(0, t.indexOf('=')).trim();
    }

    public String get(String key, String dflt) {
        for (String l : lines()) {
            String k = keyOf(l);
            if (k != null && key.equalsIgnoreCase(k)) {
                // The value is everything after the first '=', so values may themselves contain
                // '='. The first matching line wins.
                return l.substring(l.indexOf('=') + 1).trim();
            }
        }
        return dflt;
    }

    public void set(String key, String value) {
        List<String> lines = lines();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String k = keyOf(lines.get(i));
            if (k != null && key.equalsIgnoreCase(k)) {
                // Every matching line is rewritten, so duplicate keys all get the new value, and
                // the key is stored with the caller's spelling and case.
                lines.set(i, key + " = " + value);
                found = true;
            }
        }
        if (!found) lines.add(key + " = " + value);
        write(lines);
    }

    public void remove(String key) {
        List<String> lines = lines();
        boolean removed = lines.removeIf(l -> {
            String k = keyOf(l);
            return k != null && key.equalsIgnoreCase(k);
        });
        // Writing only on removal keeps a missing file from being created.
        if (removed) write(lines);
    }

    /**
     * Writes a .tmp file beside the file and renames it over the file, so a failed write leaves the
     * old file whole. The failure is thrown, so the caller does not take the setting for saved.
     */
    public void write(List<String> lines) {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (java.io.OutputStream os = new FileOutputStream(tmp)) {
                // Every line ends in CRLF, whatever the platform.
                for (String l : lines) os.write((l + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IOException("cannot replace " + file);
        } catch (IOException e) {
            tmp.delete();
            throw new UncheckedIOException(e);
        }
    }
}
