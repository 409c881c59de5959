/*
 * Uploads crash evidence from the game directory to an HTTP endpoint set in a properties file,
 * starting from the Fabric pre-launch hook. start reads the settings, loads the names of files
 * already handled and snapshots the crash-reports folder. It then registers a shutdown hook for
 * crashes written during this run and starts a daemon thread for files left from earlier runs.
 * Both paths lead into send, which trims a file, gzips it and posts it. On a final answer,
 * remember records the name in the sent list file, and that shared set, in memory and on disk, is
 * what stops a file from being posted twice.
 */
package dev.velvavo.everwyncrash;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Everwyn Crash Reporter.
 *
 * Sends crash information from this install to the server admins.
 *
 * What it sends is what the game already writes to files: crash reports,
 * the java crash dumps (hs_err_pid*), and compressed logs that look like
 * a crash. The launch username, the pack name and the mod count go along
 * with each upload.
 *
 * Set it up in the config file it creates next to the others:
 *   config/everwyn-crash-reporter.properties
 */
public final class CrashReporter implements PreLaunchEntrypoint {

    /**
     * Upload cap of 3 × 1024 × 1024 = 3,145,728 bytes, kept from the end of a file; readTail also
     * uses three times this as its in-memory limit while streaming.
     */
    private static final long MAX_BYTES = 3L * 1024 * 1024;
    /**
     * Three days in milliseconds: 3 × 24 × 3600 × 1000 = 259,200,000.
     */
    private static final long FIRST_RUN_WINDOW_MS = 3L * 24 * 3600 * 1000;

    // Text in a log that points to a crash.
    private static final String[] LOG_MARKERS = {
            "Incompatible mods found", "Mod resolution failed",
            "Could not execute entrypoint", "FormattedException",
            "---- Minecraft Crash Report ----", "Mixin apply failed",
            "MixinApplyError", "MixinTransformerError",
            "Encountered an unexpected exception", "java.lang.OutOfMemoryError" };

    /**
     * Set once in start before the hook or thread can read them; sentFile holds one handled file
     * name per line.
     */
    private Path gameDir, configFile, sentFile;
    /**
     * Filled by loadSettings; url has its trailing slashes removed so "/crash" can be appended
     * directly.
     */
    private String url, key, pack;
    private String player = "";
    private int modCount;
    /**
     * Names already posted or deliberately skipped, shared by the shutdown hook and the backlog
     * thread; only remember adds to it.
     */
    private final Set<String> sent = new HashSet<>();
    /**
     * Crash report names present at launch, which lets the shutdown hook tell reports written
     * during this run from older ones left to the backlog.
     */
    private final Set<String> crashesAtStart = new HashSet<>();

    /**
     * Any failure, including one from the loader lookups, is logged and swallowed, so a reporter
     * error cannot stop the game from launching.
     */
    @Override
    public void onPreLaunch() {
        try {
            FabricLoader fl = FabricLoader.getInstance();
            start(fl.getGameDir(), fl.getConfigDir(), launchName(fl), fl.getAllMods().size());
        } catch (Throwable t) {
            log("couldn't start: " + t);
        }
    }

    /** Called from onPreLaunch. */
    void start(Path gameDir, Path config, String player, int modCount) {
        // A null player becomes empty, so the query string never carries null.
        this.player = player == null ? "" : player;
        this.modCount = modCount;
        try {
            this.gameDir = gameDir;
            this.configFile = config.resolve("everwyn-crash-reporter.properties");
            this.sentFile = config.resolve("everwyn-crash-reporter-sent.txt");

            // Returns here when disabled or unconfigured, so no hook or thread is installed.
            if (!loadSettings()) return;

            // First run means no sent list file exists; remember writes that file only after
            // handling a name, so an install that has never handled anything counts as a first run
            // on every launch.
            boolean firstRun = !Files.exists(sentFile);
            if (!firstRun) sent.addAll(Files.readAllLines(sentFile, StandardCharsets.UTF_8));
            // The snapshot is taken before the hook is registered, so every report present now is
            // left to the backlog pass.
            for (Path p : list(gameDir.resolve("crash-reports"), "crash-")) crashesAtStart.add(p.getFileName().toString());

            // A crash this run: send it on the way out.
            Runtime.getRuntime().addShutdownHook(new Thread(this::sendNewCrashes, "EverwynCrashReporter-Exit"));

            // Anything from earlier: send it right away, in the background.
            Thread t = new Thread(() -> sendBacklog(firstRun), "EverwynCrashReporter");
            // Daemon, so a slow upload never keeps the JVM alive after the game exits.
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            log("couldn't start: " + t);
        }
    }

    private boolean loadSettings() throws Exception {
        Properties p = new Properties();
        // A missing config is written as a template with empty url and key, which the check below
        // then rejects, so a fresh install sends nothing until those are filled in.
        if (Files.exists(configFile)) {
            try (Reader r = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        } else {
            try (Writer w = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                w.write("# Everwyn Crash Reporter: sends your game's crash reports to the server admins.\n");
                w.write("# The admins get these lines from the Everwyn Watch app (Server tab > Crash reports).\n");
                w.write("# Set enabled=false to stop sending.\n");
                w.write("enabled=true\nurl=\nkey=\npack=\n");
            }
        }
        url = p.getProperty("url", "").trim().replaceAll("/+$", "");
        key = p.getProperty("key", "").trim();
        pack = p.getProperty("pack", "").trim();
        // Only the word false, in any case, disables sending; a missing, empty or misspelled value
        // leaves it enabled.
        boolean enabled = !"false".equalsIgnoreCase(p.getProperty("enabled", "true").trim());
        if (!enabled) return false;
        // Both values are required and the url needs an http or https scheme; a url given without
        // its scheme fails here.
        if (url.isEmpty() || key.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            log("not set up yet (url/key missing in " + configFile.getFileName() + ")");
            return false;
        }
        return true;
    }

    private void sendNewCrashes() {
        try {
            for (Path p : list(gameDir.resolve("crash-reports"), "crash-")) {
                String name = p.getFileName().toString();
                // Skips reports that existed before launch and any the backlog thread already
                // sent; the 6-second timeout limits how long exit can hang.
                if (crashesAtStart.contains(name) || sent.contains(name)) continue;
                send(p, "crash", Duration.ofSeconds(6));
            }
        } catch (Throwable t) {
            log("couldn't send the crash report now, will try next launch: " + t);
        }
    }

    private void sendBacklog(boolean firstRun) {
        try {
            // On a first run, only files changed in the last three days (FIRST_RUN_WINDOW_MS) are sent.
            // Older ones are remembered below, so they are never sent later. On later runs since
            // is 0, so this check skips nothing.
            long since = firstRun ? System.currentTimeMillis() - FIRST_RUN_WINDOW_MS : 0;
            // Filled in this order: crash reports, JVM error dumps, then compressed logs, each
            // group sorted by name.
            List<Object[]> todo = new ArrayList<>();   // {path, kind}
            for (Path p : list(gameDir.resolve("crash-reports"), "crash-")) todo.add(new Object[] { p, "crash" });
            for (Path p : list(gameDir, "hs_err_pid")) todo.add(new Object[] { p, "java" });
            for (Path p : list(gameDir.resolve("logs"), "")) {
                String n = p.getFileName().toString();
                // Only gzipped logs qualify, and names starting with debug are left out.
                if (n.endsWith(".log.gz") && !n.startsWith("debug")) todo.add(new Object[] { p, "log" });
            }
            for (Object[] item : todo) {
                Path p = (Path) item[0];
                String name = p.getFileName().toString();
                if (sent.contains(name)) continue;
                if (Files.getLastModifiedTime(p).toMillis() < since) { remember(name); continue; }
                // Older logs are only sent if they look like they hold a crash.
                if ("log".equals(item[1]) && !looksLikeCrash(p)) { remember(name); continue; }
                // An exception from one send ends this loop and leaves the remaining files for the
                // next launch, while an unhandled HTTP status just moves on to the next file.
                send(p, (String) item[1], Duration.ofSeconds(20));
            }
        } catch (Throwable t) {
            log("couldn't send earlier crash reports: " + t);
        }
    }

    /**
     * Reads up to the last MAX_BYTES of decompressed text; an unreadable or corrupt archive counts
     * as no crash, so the caller remembers it and it is never retried.
     */
    private boolean looksLikeCrash(Path gz) {
        try {
            String text = new String(readTail(gz, true), StandardCharsets.UTF_8);
            // Logs that point to a saved crash report are skipped.
            if (text.contains("Crash report saved to")) return false;
            // Any one marker is enough, but the saved-report check above overrides all of them.
            for (String m : LOG_MARKERS) if (text.contains(m)) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Synchronized so the exit hook and the backlog thread never post at once; the sent check is
     * repeated under the lock, so a file handled by the other thread in the meantime is not posted
     * again.
     */
    private synchronized void send(Path file, String kind, Duration timeout) throws Exception {
        String name = file.getFileName().toString();
        if (sent.contains(name)) return;
        // A .gz file is decompressed and trimmed here, then gzipped again whole below, so the
        // server receives one gzip layer over plain text.
        byte[] body = readTail(file, name.endsWith(".gz"));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gz)) {
            out.write(body);
        }
        // mods is a plain int and needs no encoding; the other values go through enc.
        String q = "?kind=" + enc(kind) + "&file=" + enc(name) + "&player=" + enc(player)
                + "&pack=" + enc(pack) + "&mods=" + modCount;
        HttpRequest req = HttpRequest.newBuilder(URI.create(url + "/crash" + q))
                .timeout(timeout)
                .header("X-Crash-Key", key)
                .header("Content-Type", "text/plain; charset=utf-8")
                .header("Content-Encoding", "gzip")
                .POST(HttpRequest.BodyPublishers.ofByteArray(gz.toByteArray()))
                .build();
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Both 200 and 409 are treated as delivered, and the name is recorded.
        if (res.statusCode() == 200 || res.statusCode() == 409) {
            remember(name);
            log("sent " + name + " to the server admins");
        } else if (res.statusCode() == 401 || res.statusCode() == 413) {
            remember(name);   // refused: not retried
            log("the server refused " + name + " (HTTP " + res.statusCode() + ")");
        } else {
            // Any other status leaves the name out of the sent set, so the backlog pass on the
            // next launch tries it again.
            log("couldn't send " + name + " (HTTP " + res.statusCode() + "), will try again next launch");
        }
    }

    /** The last few MB of a file, decompressed if it's a .gz. */
    private static byte[] readTail(Path file, boolean gzipped) throws Exception {
        // Closing the decompressing stream also closes raw; for a plain file both names refer to
        // one stream.
        try (InputStream raw = Files.newInputStream(file);
             InputStream in = gzipped ? new GZIPInputStream(raw) : raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Trims only after passing 3 × MAX_BYTES, so copying happens rarely: a 10 MiB file
                // is cut back to its last 3 MiB once it passes about 9 MiB, ends near 4 MiB, and
                // is cut to 3 MiB again below.
                if (out.size() > MAX_BYTES * 3) {   // keep memory bounded while streaming
                    byte[] all = out.toByteArray();
                    out.reset();
                    out.write(all, (int) (all.length - MAX_BYTES), (int) MAX_BYTES);
                }
            }
            byte[] all = out.toByteArray();
            // A file at or under the cap is returned whole; a larger one is cut to its last
            // MAX_BYTES.
            if (all.length <= MAX_BYTES) return all;
            byte[] tail = new byte[(int) MAX_BYTES];
            System.arraycopy(all, (int) (all.length - MAX_BYTES), tail, 0, tail.length);
            return tail;
        }
    }

    private synchronized void remember(String name) {
        // Returns at once for a name already present, so the file is rewritten, in full, only when
        // the set grows.
        if (!sent.add(name)) return;
        try {
            Files.writeString(sentFile, String.join("\n", sent) + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("couldn't save " + sentFile.getFileName() + ": " + e);   // worst case: sent twice
        }
    }

    private static List<Path> list(Path dir, String prefix) {
        List<Path> out = new ArrayList<>();
        // A missing directory gives an empty list.
        if (!Files.isDirectory(dir)) return out;
        // Sorted by path, so uploads follow file name order; an empty prefix matches every regular
        // file, and a listing error is swallowed, returning whatever was gathered so far.
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(Files::isRegularFile)
             .filter(p -> p.getFileName().toString().startsWith(prefix))
             .sorted()
             .forEach(out::add);
        } catch (Exception ignored) {
        }
        return out;
    }

    private static String launchName(FabricLoader fl) {
        try {
            String[] args = fl.getLaunchArguments(false);
            // Stopping at i + 1 < length makes sure a value follows the flag; a trailing
            // --username with nothing after it falls through to empty.
            for (int i = 0; i + 1 < args.length; i++) {
                if (args[i].equals("--username")) return args[i + 1];
            }
            return "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * null becomes empty; URLEncoder uses form encoding, so a space becomes +.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * Prints to standard output with the same prefix on every message.
     */
    private static void log(String msg) {
        System.out.println("[Everwyn Crash Reporter] " + msg);
    }
}
