/*
 * Converts a game resource pack, picked through a content URI, into a rewritten pack on a
 * background thread, or re-patches a pack it already converted. run loads versions.json and
 * autoloads.json from the app assets, parses the pack directory into entries and byPath, and
 * matches the engine version and the project.binary MD5 against the config's supported list. It
 * then checks the file size and SHA-256. It builds a list of path/value pairs whose value is raw
 * bytes, an original Entry copied from the source channel, or a Texture converted on a worker
 * pool. write streams that list into a ".part" file and renames it over the output. Progress lives
 * in volatile fields that set updates; writeStatus saves them as JSON once, at the end of run.
 */
package port.launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts the user's Machine Party .pck into the Android-ready .pck: it patches project.binary
 * (settings and autoloads), keeps the script-class cache consistent, converts desktop-compressed
 * textures to ETC2, drops the files the version config lists and adds the port payload.
 * All progress is reported through the status file.
 */
final class Converter implements Runnable {

    /**
     * 800 MiB, which is 838,860,800 bytes, compared with the usable space of the output's parent
     * directory before any other work starts.
     */
    static final long SPACE_NEEDED = 800L * 1024 * 1024;
    /**
     * Root of the port payload in the pack. On refresh every entry under it is discarded, and
     * autoload values containing it count as stale.
     */
    static final String RES_PREFIX = "res://port/";
    static final String PAYLOAD = "payload/port";
    /**
     * Both conversion and refresh read this entry and write it back with the payload classes
     * appended.
     */
    static final String CLASS_CACHE = "res://.godot/global_script_class_cache.cfg";

    /**
     * Assigned only inside the synchronized start and refresh. It is volatile so other threads
     * polling state see the newest job.
     */
    static volatile Converter current;
    /**
     * Computed on first use and kept for the process. It is the empty string if hashing threw.
     */
    private static String payloadHash;

    private final Context ctx;
    private final Uri source;   // null when refreshing scripts from the already-converted game
    private final File out;
    private final File status;
    /**
     * Set before the worker thread starts, so Thread.start makes the value visible to run.
     */
    private boolean refreshOnly;
    /**
     * state stays "running" until the finally block of run has written the status file. A reader
     * that sees another value can rely on the file being complete.
     */
    volatile String state = "running", phase = "Starting", detail = "", message = "";
    volatile float fraction = 0f;
    private String outcome;   // the end state, published in state once the status file holds it

    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, Entry> byPath = new LinkedHashMap<>();
    /**
     * Opened either on the picked document or on the existing output. write closes it and nulls it
     * before the rename, and run's finally closes it again only if it is still set.
     */
    private FileChannel src;
    /**
     * Major, minor and patch numbers from the source header, copied unchanged into the header of
     * the output.
     */
    private int[] engine = new int[3];

    /**
     * Keeps the application context, which lives as long as the process, because the job outlives
     * the caller.
     */
    private Converter(Context c, Uri s, File o, File i) {
        ctx = c.getApplicationContext(); source = s; out = o; status = i;
    }

    /** Reuses a conversion in flight; otherwise starts a new one. */
    static synchronized Converter start(Context c, Uri s, File o, File i) {
        // While a job is running, a second call returns that job and its arguments are ignored.
        if (current != null && "running".equals(current.state)) return current;
        current = new Converter(c, s, o, i);
        var th = new Thread(current, "partyport-convert");
        th.setPriority(Thread.NORM_PRIORITY - 1); // slightly below normal priority
        th.start();
        return current;
    }

    /** Rewrites the game's scripts (project.binary, class cache) and the port payload only. */
    static synchronized Converter refresh(Context c, File o, File i) {
        if (current != null && "running".equals(current.state)) return current;
        // refreshOnly is set before th.start so the new thread reads true.
        current = new Converter(c, null, o, i); current.refreshOnly = true;
        var th = new Thread(current, "partyport-refresh");
        th.setPriority(Thread.NORM_PRIORITY - 1);
        th.start();
        return current;
    }

    /** Fingerprint of the bundled payload, to spot payload-only updates. */
    static synchronized String payloadHash(Context c) {
        // Memoized under the class lock, so concurrent callers hash the assets only once.
        if (payloadHash != null) return payloadHash;
        try {
            var md = MessageDigest.getInstance("SHA-256");
            hashAssets(c.getAssets(), "payload", md);
            // SHA-256 gives 32 bytes, so the hash is 64 lowercase hex characters.
            payloadHash = hex(md.digest());
        } catch (Exception e) { payloadHash = ""; }
        return payloadHash;
    }

    private static void hashAssets(AssetManager am, String dir, MessageDigest md) throws Exception {
        var kids = am.list(dir);
        if (kids == null) return;
        // Sorting fixes the walk order, so the same assets always feed the digest in the same
        // sequence.
        Arrays.sort(kids);
        for (var k : kids) {
            var p = dir + "/" + k;
            var sub = am.list(p);
            // An asset path that lists children is treated as a folder and walked. Anything else
            // is opened as a file.
            if (sub != null && sub.length > 0) { hashAssets(am, p, md); continue; }
            // Hash name AND content so renames and byte changes are both detected.
            try (var in = am.open(p)) {
                md.update(p.getBytes(StandardCharsets.UTF_8));
                md.update(readAll(in));
            }
        }
    }

    /**
     * Status is written in finally on every path, including the early return for refresh and any
     * throwable.
     */
    @Override public void run() {
        ParcelFileDescriptor pfd = null;
        try {
            var pin = new JSONObject(asset("payload/versions.json"));
            var autoloads = new JSONObject(asset("payload/autoloads.json"));
            File parent = out.getParentFile();
            // A null parent skips the space check entirely.
            if (parent != null && parent.getUsableSpace() < SPACE_NEEDED)
                throw new Fail("Not enough free space: setting up needs about 0.8 GB free on this phone.");

            // Returning inside try still runs the finally block. refreshScripts sets outcome
            // itself.
            if (refreshOnly) { refreshScripts(pin, autoloads); return; }

            set("Checking the game file", "", 0);
            // Opened read-only. The descriptor is kept so finally can close it after the channel.
            pfd = ctx.getContentResolver().openFileDescriptor(source, "r");
            if (pfd == null) throw new Fail("The file could not be opened.");
            src = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            readPck();

            // identify returns the matching object from the supported array, or null when the
            // engine version or project.binary MD5 matches none.
            JSONObject pinned = identify(pin);
            if (pinned == null)
                throw new Fail("This file is not a supported version of Machine Party. Pick"
                    + " \"Machine Party.pck\" from the game's Steam folder. Supported: "
                    + supportedNames(pin) + ".");
            // The size check costs nothing, so a truncated copy is rejected before the full hash
            // pass.
            if (src.size() != pinned.getLong("pck_size"))
                throw new Fail("The game file is incomplete or changed. Copy \"Machine Party.pck\" again from your Steam folder.");
            set("Checking the game file", "Verifying " + pinned.getString("name"), 0.01f);
            // sha256 moves the progress from 0.01 to 0.06 as it reads.
            if (!sha256(src.size()).equals(pinned.getString("pck_sha256")))
                throw new Fail("The game file does not match the original " + pinned.getString("name") + ". Copy it again.");

            set("Patching", pinned.getString("name"), 0.06f);

            // Replacements: patched project.binary, class cache, type-swapped files and
            // texture-converted imports; the port payload overrides all of them.
            Map<String, byte[]> replaced = new LinkedHashMap<>();
            // Throws Fail if the pack has no project.binary, but identify has already required
            // one.
            replaced.put("res://project.binary", patchProject(read("res://project.binary"), pin, autoloads));
            replaced.put(CLASS_CACHE, addScriptClasses(utf8(read(CLASS_CACHE)), autoloads.optJSONArray("script_classes")).getBytes(StandardCharsets.UTF_8));
            // Each swap object names from, to, an expected count and the files to patch. A file
            // listed twice is patched from the original bytes each time, so the later result wins.
            var swaps = pin.optJSONArray("type_swaps");
            for (int i = 0; swaps != null && i < swaps.length(); i++) {
                var s = swaps.getJSONObject(i);
                var files = s.getJSONArray("files");
                for (int j = 0; j < files.length(); j++) {
                    var rf = files.getString(j);
                    replaced.put(rf, swapType(read(rf), s.getString("from"), s.getString("to"), s.getInt("count")));
                }
            }
            // Files the version config drops from the output.
            Set<String> dropped = new HashSet<>();
            var removeFiles = pin.optJSONArray("remove_files");
            for (int i = 0; removeFiles != null && i < removeFiles.length(); i++) dropped.add(removeFiles.getString(i));
            // Textures: every .import with a desktop-format remap gets its .ctex converted to
            // ETC2 and an ETC2 remap pointing at it.
            Set<String> textures = new HashSet<>();
            for (var texEntry : entries) {
                // Only .import text files are scanned. Each is read fully into memory.
                if (!texEntry.path.endsWith(".import")) continue;
                String timp = utf8(read(texEntry.path));
                String dest = desktopTarget(timp);
                // An import with no desktop remap, or one naming a .ctex absent from the pack,
                // stays unchanged.
                if (dest == null || !byPath.containsKey(dest)) continue;
                textures.add(dest); // the .ctex the rewritten import will point at
                // The rewritten import points its new ETC2 line at the same .ctex, which is then
                // replaced by the converted bytes.
                String patched = addEtc2Remap(timp);
                replaced.put(texEntry.path, patched.getBytes(StandardCharsets.UTF_8));
            }
            Map<String, byte[]> bundle = new LinkedHashMap<>();
            collectPayload(ctx.getAssets(), PAYLOAD, bundle);
            // Adds the extension list entry only when the payload ships the webrtc extension.
            addExtensionList(bundle);

            // Build the output entry list in place of the original.
            var outEntries = new ArrayList<Object[]>();
            // Precedence per original entry: dropped, then overridden by the payload, then
            // converted texture, then replacement bytes, else copied as is. For example, a path
            // listed in both remove_files and the payload is simply left out here and still added
            // from the payload below.
            for (var e : entries) {
                if (dropped.contains(e.path)) continue;
                if (bundle.containsKey(e.path)) continue;
                if (textures.contains(e.path)) { outEntries.add(new Object[] { e.path, new Texture(e) }); continue; }
                if (replaced.containsKey(e.path)) { outEntries.add(new Object[] { e.path, replaced.get(e.path) }); continue; }
                outEntries.add(new Object[] { e.path, e });
            }
            // Payload files come after all original entries, in asset listing order.
            for (var p : bundle.entrySet()) outEntries.add(new Object[] { p.getKey(), p.getValue() });

            // The texture count only drives the progress text.
            write(outEntries, textures.size());
            set("Done", pinned.getString("name") + " is ready (" + textures.size()
                + " textures converted).", 1f);
            outcome = "done";
        } catch (Throwable t) {
            // A Fail message goes to the user unchanged. Any other throwable is shown through its
            // toString with a prefix.
            message = t instanceof Fail ? t.getMessage() : "Setup failed: " + t;
            outcome = "error";
        } finally {
            // Closing errors are ignored so the status file is still written.
            try { if (src != null) src.close(); } catch (Exception ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
            // The file is written before state changes, which keeps the guarantee described on the
            // state field.
            writeStatus();
            state = outcome;
        }
    }

    /** Payload-only update: re-patch the settings and class cache, swap in the port payload, keep everything else. */
    private void refreshScripts(JSONObject pin, JSONObject autoloads) throws Exception {
        set("Updating the game", "Party Port's scripts", 0);
        // Refresh reads the pack it is about to replace. write closes this channel before deleting
        // the old file.
        if (!out.exists()) throw new Fail("The game is not set up yet.");
        src = new FileInputStream(out).getChannel();
        readPck();
        if (!byPath.containsKey("res://project.binary"))
            throw new Fail("The converted game could not be read. Set it up again.");
        byte[] proj = patchProject(read("res://project.binary"), pin, autoloads);
        byte[] cache = addScriptClasses(utf8(read(CLASS_CACHE)), autoloads.optJSONArray("script_classes")).getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> bundle = new LinkedHashMap<>();
        collectPayload(ctx.getAssets(), PAYLOAD, bundle);
        addExtensionList(bundle);
        var outEntries = new ArrayList<Object[]>();
        for (var e : entries) {
            // Old payload files are skipped, so files removed from the payload disappear from the
            // output.
            if (e.path.startsWith(RES_PREFIX) || bundle.containsKey(e.path)) continue;
            if (e.path.equals("res://project.binary")) outEntries.add(new Object[] { e.path, proj });
            else if (e.path.equals(CLASS_CACHE)) outEntries.add(new Object[] { e.path, cache });
            else outEntries.add(new Object[] { e.path, e });
        }
        for (var p : bundle.entrySet()) outEntries.add(new Object[] { p.getKey(), p.getValue() });
        // Passing zero textures makes progress report file counts instead of texture counts.
        write(outEntries, 0);
        set("Done", "The game is up to date.", 1f);
        outcome = "done";
    }

    /** Port overrides and settings on top of a project.binary, minus stale port autoloads. */
    private static byte[] patchProject(byte[] data, JSONObject pin, JSONObject autoloads) throws Exception {
        // Ecfg throws Fail if the data lacks the ECFG magic.
        var ecfg = new Ecfg(data);
        // Drop port autoloads left from an earlier conversion.
        ecfg.items.removeIf(it -> it[0].startsWith("autoload/") && it[1].contains(RES_PREFIX));
        String first = null;
        // Anchor for the new autoloads. With no remaining autoload it stays null, insertBefore
        // finds no match and appends at the end.
        for (var it : ecfg.items) if (it[0].startsWith("autoload/")) { first = it[0]; break; }
        var al = autoloads.getJSONArray("autoloads");
        for (int i = 0; i < al.length(); i++) {
            var a = al.getJSONObject(i);
            // Every insert goes just before the same anchor, so config order is kept. Inserting A
            // then B before X yields A, B, X. The "*" prefix is part of the stored value.
            ecfg.insertBefore(first, "autoload/" + a.getString("name"), "*" + RES_PREFIX + a.getString("script"));
        }
        var ov = pin.getJSONObject("overrides");
        // Android overrides are applied second, so a key in both groups ends with the Android
        // value.
        applyOverrides(ecfg, ov.getJSONObject("common"));
        applyOverrides(ecfg, ov.getJSONObject("android"));
        return ecfg.toBytes();
    }

    /**
     * The three fields are volatile one by one, not as a group, so a reader can briefly see a new
     * phase with an old detail.
     */
    private void set(String p, String d, float f) { phase = p; detail = d; fraction = f; }

    private void writeStatus() {
        try {
            // The state written is outcome, since state must stay "running" until the file exists.
            var json = new JSONObject().put("state", outcome).put("phase", phase)
                .put("detail", detail).put("message", message).put("fraction", fraction);
            // The payload hash is recorded only on success, so a later comparison can detect
            // payload-only updates.
            if ("done".equals(outcome)) json.put("payload", payloadHash(ctx));
            try (var o = new FileOutputStream(status)) {
                o.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    // --- .pck reading ----------------------------------------------------------------------

    static final class Entry { String path; long offset, size; }

    /**
     * Positional reads leave the channel position alone, so worker threads can call this
     * concurrently. The loop repeats until the buffer is full, because one read may return fewer
     * bytes.
     */
    private ByteBuffer readAt(long pos, int len) throws Exception {
        var b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            int n = src.read(b, b.position() + pos);
            if (n < 0) throw new Fail("The game file is incomplete or damaged. Copy \"Machine Party.pck\" from your Steam folder again.");
        }
        // flip sets the limit to the bytes read and rewinds, so callers can getInt from the start.
        b.flip();
        return b;
    }

    private void readPck() throws Exception {
        long size = src.size();
        // Header size: magic, format, three engine numbers, flags, file base, directory offset and
        // reserved bytes.
        if (size < 112) throw new Fail("This file is not Machine Party's game data.");
        var h = readAt(0, 112);
        if (!"GDPC".equals(new String(h.array(), 0, 4, StandardCharsets.US_ASCII)))
            throw new Fail("This file is not Machine Party's game data. Pick \"Machine Party.pck\", not the .exe.");
        h.position(4);
        // Fields follow the magic in order: format version, three engine numbers, pack flags, then
        // the 64-bit file base.
        int format = h.getInt();
        engine = new int[] { h.getInt(), h.getInt(), h.getInt() };
        int packFlags = h.getInt();
        long fileBase = h.getLong();
        // Only bit 0 of the pack flags is checked. Any other flag bits pass.
        if ((packFlags & 1) != 0) throw new Fail("This game file is encrypted; it is not a supported version.");
        // Format 3 reads the directory offset from the header. Format 2 uses the fixed offset 96.
        // Any other format gives -1 and is rejected.
        long dir = format == 3 ? h.getLong() : (format == 2 ? 16L * 6 : -1);
        if (dir < 0) throw new Fail("This game pack format (" + format + ") is not supported.");
        int n = readAt(dir, 4).getInt();
        // Reads at most 32 MiB of directory in one buffer.
        var b = readAt(dir + 4, (int) Math.min(size - dir - 4, 32 << 20));
        for (int i = 0; i < n; i++) {
            // The stored length can include zero padding. The loop below cuts the name at the
            // first zero byte.
            int pl = b.getInt();
            byte[] p = new byte[pl];
            b.get(p);
            int end = 0;
            while (end < pl && p[end] != 0) end++;
            var e = new Entry();
            e.path = new String(p, 0, end, StandardCharsets.UTF_8);
            if (!e.path.startsWith("res://")) e.path = "res://" + e.path;
            // Stored offsets are relative to the file base from the header.
            e.offset = b.getLong() + fileBase;
            e.size = b.getLong();
            b.position(b.position() + 20); // md5 + per-entry flags
            entries.add(e);
            byPath.put(e.path, e);
        }
    }

    /**
     * Loads the whole entry into memory. Sizes are cast to int, so one entry is read in a single
     * buffer.
     */
    byte[] read(String path) throws Exception {
        Entry e = byPath.get(path);
        if (e == null) throw new Fail("The game file is missing " + path + ".");
        return readAt(e.offset, (int) e.size).array();
    }

    private JSONObject identify(JSONObject pin) throws Exception {
        if (!byPath.containsKey("res://project.binary")) return null;
        String engineStr = engine[0] + "." + engine[1] + "." + engine[2];
        // The hex MD5 of project.binary, together with the engine version, picks the supported
        // version.
        String md5 = hex(MessageDigest.getInstance("MD5").digest(read("res://project.binary")));
        var sup = pin.getJSONArray("supported");
        for (int i = 0; i < sup.length(); i++) {
            var v = sup.getJSONObject(i);
            if (v.getString("engine").equals(engineStr) && v.getString("project_binary_md5").equals(md5)) return v;
        }
        return null;
    }

    private static String supportedNames(JSONObject pin) throws Exception {
        var arr = pin.getJSONArray("supported");
        var sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++)
            sb.append(i > 0 ? ", " : "").append(arr.getJSONObject(i).getString("name"));
        return sb.toString();
    }

    /**
     * Hashes the source from byte 0 in 1 MiB chunks. Each chunk also updates progress, keeping the
     * current detail text.
     */
    private String sha256(long size) throws Exception {
        var md = MessageDigest.getInstance("SHA-256");
        var buf = ByteBuffer.allocate(1 << 20);
        long done = 0;
        while (done < size) {
            buf.clear();
            int n = src.read(buf, done);
            if (n < 0) break;
            md.update(buf.array(), 0, n);
            done += n;
            set("Checking the game file", detail, 0.01f + done * 0.05f / size);
        }
        return hex(md.digest());
    }

    static byte[] readAll(InputStream in) throws IOException {
        var bo = new ByteArrayOutputStream();
        byte[] chunk = new byte[1 << 16];
        // Stops at end of stream, or when a read returns zero bytes.
        for (int n; (n = in.read(chunk)) > 0; ) bo.write(chunk, 0, n);
        return bo.toByteArray();
    }

    private String asset(String path) throws Exception {
        try (var in = ctx.getAssets().open(path)) { return utf8(readAll(in)); }
    }

    // --- writing ---------------------------------------------------------------------------

    static final class Fail extends Exception { Fail(String m) { super(m); } }

    private void write(List<Object[]> list, int totalTextures) throws Exception {
        var tmp = new File(out.getPath() + ".part");
        // Uses two fewer workers than processors, clamped to 1 through 6. 8 cores give 6 threads,
        // 4 give 2, and 2 give 1.
        int threads = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() - 2));
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        var offsets = new long[list.size()];
        var sizes = new long[list.size()];
        var md5s = new byte[list.size()][];
        long total = 0, worked = 0;
        int texDone = 0;
        // Textures count at their source size, because the converted size is only known later.
        for (var o : list) total += o[1] instanceof byte[] b ? b.length
            : o[1] instanceof Entry e2 ? e2.size : ((Texture) o[1]).e.size;
        try (var rf = new RandomAccessFile(tmp, "rw")) {
            rf.setLength(0);
            var outChannel = rf.getChannel();
            var b = ByteBuffer.allocate(1 << 20);
            // File data starts right after the 112-byte header. Offsets are stored relative to it,
            // and the header records 112 as the file base.
            long pos = 112;
            // Sliding window of in-flight conversions: the decompressed bytes never pile up.
            var pending = new ArrayDeque<Texture>();
            int submitted = 0, written = 0;
            while (written < list.size()) {
                // Keeps at most threads * 3 textures queued ahead of the writer, 18 with 6
                // threads. Non-texture items only advance the submit index.
                while (submitted < list.size() && pending.size() < threads * 3) {
                    var o = list.get(submitted++);
                    if (o[1] instanceof Texture t) {
                        // The worker reads the source bytes itself and passes them to the native
                        // converter. A null result is treated as failure when it is collected.
                        t.fut = pool.submit(() -> NativeConvert.convert(readAt(t.e.offset, (int) t.e.size).array()));
                        pending.add(t);
                    }
                }
                int i = written;
                var m = MessageDigest.getInstance("MD5");
                offsets[i] = pos - 112;
                long len;
                Object val = list.get(i)[1];
                if (val instanceof Texture t) {
                    // Taking the texture out of the window frees a slot for the next submission.
                    pending.remove(t);
                    // Blocks until this texture is done, so data is written in list order even
                    // though conversions finish in any order.
                    byte[] ctex = t.fut.get();
                    // Clearing the future releases the converted bytes once they are written.
                    t.fut = null;
                    if (ctex == null) throw new Fail("A texture could not be converted: " + list.get(i)[0]);
                    m.update(ctex); outChannel.write(ByteBuffer.wrap(ctex), pos);
                    len = ctex.length; texDone++;
                } else if (val instanceof byte[] bb) {
                    m.update(bb); outChannel.write(ByteBuffer.wrap(bb), pos);
                    len = bb.length;
                } else {
                    var e = (Entry) val;
                    len = e.size;
                    long left = len, at = 0;
                    while (left > 0) {
                        b.clear();
                        b.limit((int) Math.min(b.capacity(), left));
                        // Non-texture originals are streamed from the source in 1 MiB pieces and
                        // hashed as they are copied.
                        int n = src.read(b, e.offset + at);
                        if (n < 0) throw new Fail("The game file is incomplete or damaged. Copy \"Machine Party.pck\" from your Steam folder again.");
                        b.flip();
                        m.update(b.array(), 0, n);
                        outChannel.write(b, pos + at);
                        left -= n; at += n;
                    }
                }
                // Sizes and MD5s are stored by list index for the directory written after the
                // data.
                sizes[i] = len;
                md5s[i] = m.digest();
                // For example, len 100 gives padding 12, so the next file starts 112 bytes later.
                pos += len + pad(len, 16); // the PCK format aligns file data to 16 bytes
                // Progress counts textures by their source size, matching the total.
                worked += val instanceof Texture ? ((Texture) val).e.size : len;
                // Updates progress every 20 files and on the last one. Data writing spans 0.07 to
                // 1.0.
                if (i % 20 == 0 || i == list.size() - 1)
                    set(refreshOnly ? "Updating the game" : "Setting up the game",
                        totalTextures > 0
                            ? "Converting for the phone: " + texDone + " of " + totalTextures + " textures"
                            : "Writing the game data: " + (i + 1) + " of " + list.size() + " files",
                        0.07f + worked * 0.93f / Math.max(1, total));
                written++;
            }
            pool.shutdown();
            var dirBuf = new ByteArrayOutputStream();
            // The directory starts with the entry count, followed by one record per entry in list
            // order.
            dirBuf.write(le4(list.size()));
            for (int i = 0; i < list.size(); i++) {
                var pathBytes = ((String) list.get(i)[0]).substring("res://".length()).getBytes(StandardCharsets.UTF_8);
                // Path bytes are zero-padded to a multiple of 4. A 5-byte name gets 3 zero bytes
                // and a recorded length of 8.
                int p = pad(pathBytes.length, 4);
                var rec = ByteBuffer.allocate(4 + pathBytes.length + p + 8 + 8 + 16 + 4).order(ByteOrder.LITTLE_ENDIAN);
                rec.putInt(pathBytes.length + p).put(pathBytes).put(new byte[p])
                    .putLong(offsets[i]).putLong(sizes[i]).put(md5s[i]).putInt(0);
                dirBuf.write(rec.array());
            }
            // The directory goes right after the last padded file. Its position is recorded in the
            // header.
            outChannel.write(ByteBuffer.wrap(dirBuf.toByteArray()), pos);
            var fh = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
            // Writes format 3, the source engine numbers, a flags value of 2, file base 112 and
            // the directory offset. The rest of the 112 bytes is zero.
            fh.put("GDPC".getBytes(StandardCharsets.US_ASCII)).putInt(3)
                .putInt(engine[0]).putInt(engine[1]).putInt(engine[2]).putInt(2)
                .putLong(112).putLong(pos).put(new byte[64]);
            fh.flip();
            // The header is written last, so an interrupted write leaves no GDPC magic at the
            // start.
            outChannel.write(fh, 0);
            // Flushes the file content to storage before the rename.
            outChannel.force(false);
        } catch (Throwable t) {
            // Any failure stops the workers and removes the partial file before rethrowing.
            pool.shutdownNow();
            tmp.delete();       // removes the partial file
            throw t;
        }
        // Close the source before replacing: on refresh it is the file being replaced.
        if (src != null) { src.close(); src = null; }
        // Deleting first, then renaming. If the rename fails, the old output is already gone.
        if (out.exists() && !out.delete()) throw new Fail("The old game data could not be replaced.");
        if (!tmp.renameTo(out)) throw new Fail("The game data could not be saved. Is there enough free space?");
    }

    /** Replacement payload files for the res://port/ tree, in memory for the pck writer. */
    private static void collectPayload(AssetManager am, String dir, Map<String, byte[]> out) throws Exception {
        // Unlike hashAssets, this walks in listing order. A later put for the same key overwrites
        // an earlier one.
        var kids = am.list(dir);
        if (kids == null) return;
        for (var k : kids) {
            var p = dir + "/" + k;
            var sub = am.list(p);
            if (sub != null && sub.length > 0) collectPayload(am, p, out);
            else try (var in = am.open(p)) {
                out.put(RES_PREFIX + p.substring(PAYLOAD.length() + 1), readAll(in));
            }
        }
    }

    /** Registers the payload's webrtc GDExtension, if the payload has one. */
    static void addExtensionList(Map<String, byte[]> payload) {
        // The list names only the webrtc extension. Without that payload file no list entry is
        // added.
        if (payload.containsKey(RES_PREFIX + "net/webrtc.gdextension"))
            payload.put("res://.godot/extension_list.cfg",
                (RES_PREFIX + "net/webrtc.gdextension\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void applyOverrides(Ecfg ecfg, JSONObject ov) throws Exception {
        Iterator<String> it = ov.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Each value is encoded by its JSON Java type. A new key is appended at the end; an
            // existing key is replaced in place.
            ecfg.set(key, ov.get(key));
        }
    }

    /** Registers the payload-only classes in the global script class cache if missing. */
    static String addScriptClasses(String cfg, JSONArray list) throws Exception {
        if (list == null) return cfg;
        // Trailing whitespace is trimmed, so the last ']' found is the closing bracket of the
        // class list.
        String s = cfg.replaceAll("\\s+$", "");
        int i = s.lastIndexOf(']');
        var sb = new StringBuilder();
        for (int k = 0; k < list.length(); k++) {
            var c = list.getJSONObject(k);
            // A class already in the original cache, matched by its exact class line, is not added
            // again, so repeated refreshes don't duplicate it.
            if (cfg.contains("\"class\": &\"" + c.getString("class") + "\"")) continue;
            sb.append(", {\n\"base\": &\"").append(c.getString("base")).append("\",\n\"class\": &\"")
              .append(c.getString("class")).append("\",\n\"icon\": \"\",\n\"is_abstract\": false,")
              .append("\n\"is_tool\": false,\n\"language\": &\"GDScript\",\n\"path\": \"")
              .append(RES_PREFIX).append(c.getString("script")).append("\"\n}");
        }
        // When nothing was added, the original text comes back unchanged.
        if (sb.length() == 0) return cfg;
        // Cuts before the closing bracket, appends the new objects, and closes the list again. So
        // "...}]" becomes "...}, {...}]" plus a newline.
        return s.substring(0, i).replaceAll("\\s+$", "") + sb + "]\n";
    }

    /** Replaces every length-prefixed occurrence of one type name with another of equal length; the count must match. */
    static byte[] swapType(byte[] data, String from, String to, int expected) throws Exception {
        // Equal lengths keep every offset and the file size unchanged after the swap.
        if (from.length() != to.length()) throw new Fail("Internal: type swap of different lengths.");
        byte[] f = typeKey(from), t = typeKey(to);
        var hits = new ArrayList<Integer>();
        // Scans every byte position, so overlapping matches are counted too.
        for (int i = 0; i + f.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < f.length; j++) if (data[i + j] != f[j]) { match = false; break; }
            if (match) hits.add(i);
        }
        // Any count other than the configured one aborts the conversion, leaving the file
        // unpatched.
        if (hits.size() != expected)
            throw new Fail("The game's sound settings were not as expected (" + from + ").");
        // The caller's array is not modified.
        byte[] out = data.clone();
        for (int i : hits) System.arraycopy(t, 0, out, i, t.length);
        return out;
    }

    private static byte[] typeKey(String type) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        var bb = ByteBuffer.allocate(4 + name.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        // The name is length-prefixed and NUL-terminated. "Foo" gives 04 00 00 00, then F, o, o,
        // and 00, which is 8 bytes.
        bb.putInt(name.length + 1).put(name).put((byte) 0);
        return bb.array();
    }

    /** Desktop .ctex path a remap entry points at (dest of path.s3tc/path.bptc), or null. */
    static String desktopTarget(String timp) {
        // Only the first s3tc or bptc line counts. Either key is accepted.
        for (String line : timp.split("\n")) {
            if (line.startsWith("path.s3tc=") || line.startsWith("path.bptc=")) {
                int q = line.indexOf('=');
                return strip(line.substring(q + 1).trim());
            }
        }
        return null;
    }

    /** Drops existing ETC2 dest lines and adds one after the first desktop dest, pointing at the same file. */
    static String addEtc2Remap(String timp) {
        String dest = desktopTarget(timp);
        var sb = new StringBuilder();
        boolean etc2Added = false, first = true;
        // The -1 limit keeps trailing empty strings, so a final newline survives the rebuild.
        for (String line : timp.split("\n", -1)) {
            if (line.startsWith("path.etc2=")) continue; // never keep a stale .ctex pointer
            if (!first) sb.append('\n');
            first = false;
            sb.append(line);
            if (!etc2Added && (line.startsWith("path.s3tc=") || line.startsWith("path.bptc="))) {
                // The ETC2 line goes right after the first desktop line. Later desktop lines get
                // none.
                sb.append("\npath.etc2=\"").append(dest).append('"');
                etc2Added = true;
            }
        }
        return sb.toString();
    }

    /**
     * Removes one pair of surrounding double quotes. Other values come back unchanged.
     */
    private static String strip(String v) {
        return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    /** Minimal reader/writer for the binary project settings (ECFG) format. */
    static final class Ecfg {
        final List<String[]> items = new ArrayList<>();

        Ecfg(byte[] d) throws Exception {
            // At least 8 bytes are needed for the magic and the item count.
            if (d.length < 8 || d[0] != 'E' || d[1] != 'C' || d[2] != 'F' || d[3] != 'G')
                throw new Fail("The game's settings could not be read.");
            var b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
            b.position(4);
            int n = b.getInt();
            for (int i = 0; i < n; i++) {
                var k = new byte[b.getInt()]; b.get(k);
                var v = new byte[b.getInt()]; b.get(v);
                // Values are kept as ISO-8859-1 strings, which map each byte to one char, so
                // binary values round-trip unchanged in toBytes.
                items.add(new String[] { new String(k, StandardCharsets.UTF_8),
                    new String(v, StandardCharsets.ISO_8859_1) });
            }
        }

        static String encode(Object v) {
            ByteBuffer b;
            // Booleans become 8 bytes: type tag 1 and then 0 or 1.
            if (v instanceof Boolean) b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt((Boolean) v ? 1 : 0);
            else if (v instanceof Integer || v instanceof Long) {
                long x = ((Number) v).longValue();
                // Values that fit in 32 bits use tag 2 with 4 bytes. Larger ones set the 1 << 16
                // bit on the tag and store 8 bytes.
                if (x >= Integer.MIN_VALUE && x <= Integer.MAX_VALUE)
                    b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putInt((int) x);
                else b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2 | 1 << 16).putLong(x);
            } else if (v instanceof Number) {
                double dv = ((Number) v).doubleValue();
                // Whole doubles below 1e15 are stored as integers, so 2.0 is encoded as 2. A value
                // like 2.5 stays a 64-bit double.
                if (dv == Math.rint(dv) && Math.abs(dv) < 1e15) return encode((long) dv);
                b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(3 | 1 << 16).putDouble(dv);
            } else {
                var sv = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                // Strings get tag 4, then byte length, then UTF-8 bytes padded to a multiple of 4.
                int pad = pad(sv.length, 4);
                b = ByteBuffer.allocate(8 + sv.length + pad).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(4).putInt(sv.length).put(sv).put(new byte[pad]);
            }
            return new String(b.array(), StandardCharsets.ISO_8859_1);
        }

        void set(String key, Object v) {
            String enc = encode(v);
            // Only the first matching key is updated, and it keeps its position.
            for (var it : items) if (it[0].equals(key)) { it[1] = enc; return; }
            items.add(new String[] { key, enc });
        }

        void insertBefore(String anchor, String key, Object v) {
            // Removing the key first means re-inserting moves it rather than duplicating it.
            items.removeIf(it -> it[0].equals(key));
            int i = 0;
            while (i < items.size() && !items.get(i)[0].equals(anchor)) i++;
            // When the anchor is missing, i equals the list size and the item is appended.
            items.add(i, new String[] { key, encode(v) });
        }

        byte[] toBytes() {
            var bo = new ByteArrayOutputStream();
            var h = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // Header is the magic and the item count, followed by length-prefixed key and value
            // pairs, matching the constructor.
            h.put(new byte[] { 'E', 'C', 'F', 'G' }).putInt(items.size());
            bo.write(h.array(), 0, 8);
            for (var it : items) {
                var k = it[0].getBytes(StandardCharsets.UTF_8);
                var vb = it[1].getBytes(StandardCharsets.ISO_8859_1);
                bo.write(le4(k.length), 0, 4); bo.write(k, 0, k.length);
                bo.write(le4(vb.length), 0, 4); bo.write(vb, 0, vb.length);
            }
            return bo.toByteArray();
        }
    }

    // --- textures ---------------------------------------------------------------------------

    static final class Texture {
        /**
         * fut is set when write submits the conversion and cleared once the result is written.
         */
        final Entry e; Future<byte[]> fut;
        Texture(Entry e) { this.e = e; }
    }

    // --- utils ------------------------------------------------------------------------------

    private static String utf8(byte[] d) {
        int n = d.length;
        while (n > 0 && d[n - 1] == 0) n--;
        return new String(d, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Bytes needed to reach the next multiple of a. pad(5, 4) is 3 and pad(8, 4) is 0.
     */
    private static int pad(long len, int a) { return (int) ((a - len % a) % a); }

    private static byte[] le4(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static String hex(byte[] d) {
        var sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes as two hex digits.
        for (byte x : d) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Deletes children first so folders are empty when deleted. Failed deletes are ignored.
     */
    static void deleteTree(File f) {
        var kids = f.listFiles();
        if (kids != null) for (var k : kids) deleteTree(k);
        f.delete();
    }
}
