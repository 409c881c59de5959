/*
 * Runs the crash reporter end to end against a local CrashServer. Each test puts files in a fresh
 * game folder and runs the reporter through launch, or once through a separate game process
 * started by GameLauncher. It then checks received(), the uploads the server stored, and sent(),
 * the names the reporter will not offer again. Every test gets a new temporary folder and a new
 * server on a free port, so no state carries over.
 */
package dev.velvavo.everwyncrash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import dev.velvavo.stubs.CrashServer;
import dev.velvavo.stubs.GameLauncher;

class CrashReporterTest {

    private static final long DAY_MS = 24 * 3600 * 1000L;

    @TempDir
    Path tmp;
    /**
     * game is the folder the reporter scans, config its properties file under game/config, and
     * server where the stub stores uploads and received.txt.
     */
    Path game, config, server;
    HttpServer crashServer;

    @BeforeEach
    void startServer() throws Exception {
        game = tmp.resolve("game");
        config = Files.createDirectories(game.resolve("config")).resolve("everwyn-crash-reporter.properties");
        server = tmp.resolve("server");
        // Port 0 picks a free port, key secret matches settings(), and no upload here reaches the
        // size limit.
        crashServer = CrashServer.start(0, "secret", server, Integer.MAX_VALUE - 8);
    }

    @AfterEach
    void stopServer() {
        crashServer.stop(0);
    }

    @Test
    void firstLaunchWritesTheConfigAndSendsNothing() throws Exception {
        file("crash-reports/crash-1.txt", "boom");
        // A run that got past the checks would remember this one even where it can't send.
        Files.setLastModifiedTime(file("crash-reports/crash-0.txt", "old"), FileTime.fromMillis(0));
        // With no config written yet the reporter must write its defaults; the next runs are
        // disabled (FALSE in capitals), have an empty key, or have a non-HTTP URL, and none may
        // send or remember anything.
        launch(null);
        assertTrue(Files.readString(config).endsWith("enabled=true\nurl=\nkey=\npack=\n"));
        launch("enabled=FALSE\n" + settings());
        launch(settings(url(crashServer), ""));
        launch("url=ftp://127.0.0.1/\nkey=secret\n");
        assertEquals(List.of(), received());
        assertEquals(Set.of(), sent());
    }

    @Test
    void earlierCrashesAreSentOnceAtLaunch() throws Exception {
        file("crash-reports/crash-1.txt", "report");
        file("hs_err_pid7.log", "dump");
        gz("logs/2026-01-01-1.log.gz", "Mixin apply failed");
        launch(settings());
        // Sizes are of the unpacked bodies (report 6, dump 4, Mixin apply failed 18); player and
        // mods come from what launch passes to start.
        assertEquals(List.of("crash crash-1.txt player=Steve pack=Everwyn mods=3 bytes=6",
                "java hs_err_pid7.log player=Steve pack=Everwyn mods=3 bytes=4",
                "log 2026-01-01-1.log.gz player=Steve pack=Everwyn mods=3 bytes=18"), received());
        assertEquals("report", Files.readString(server.resolve("Steve/crash-1.txt")));
        assertEquals("dump", Files.readString(server.resolve("Steve/hs_err_pid7.log")));
        assertEquals("Mixin apply failed", Files.readString(server.resolve("Steve/2026-01-01-1.log.gz")));

        // With the server's copies gone it would take them again: only the sent file stops that.
        for (String name : sent()) Files.delete(server.resolve("Steve").resolve(name));
        launch(settings());
        assertEquals(3, received().size());
    }

    @Test
    void aCrashDuringTheGameIsSentAtExit() throws Exception {
        Files.writeString(config, settings());
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GameLauncher.class.getName(),
                "--gameDir", game.toString(), "--username", "Alex").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Skips output up to the line GameLauncher prints after every preLaunch entrypoint has
        // run, so crash-2 appears only after the reporter's launch-time scan.
        for (String line = out.readLine(); !line.startsWith("[game] running"); line = out.readLine()) {
        }
        file("crash-reports/crash-2.txt", "late");
        // Ending standard input lets GameLauncher's main return, so the process exits normally and
        // its shutdown hooks run; crash-2 must be uploaded then.
        process.getOutputStream().close();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // Player Alex comes from the --username argument, not from launch's Steve.
        assertEquals(List.of("crash crash-2.txt player=Alex pack=Everwyn mods=1 bytes=4"), received());
    }

    @Test
    void onlyRotatedLogsThatLookLikeACrashAreSent() throws Exception {
        gz("logs/debug-1.log.gz", "Mixin apply failed");
        file("logs/latest.log", "Mixin apply failed");
        gz("logs/2026-01-02-1.log.gz", "Mixin apply failed\nCrash report saved to crash-reports/crash-1.txt");
        gz("logs/2026-01-03-1.log.gz", "all fine");
        launch(settings());
        // Nothing is uploaded; debug and latest.log stay out of sent(), while the log naming a
        // saved crash report and the error-free one are marked done without an upload.
        assertEquals(List.of(), received());
        assertEquals(Set.of("2026-01-02-1.log.gz", "2026-01-03-1.log.gz"), sent());
    }

    @Test
    void aFirstRunSendsOnlyTheLastThreeDays() throws Exception {
        Files.setLastModifiedTime(file("crash-reports/crash-old.txt", "old"),
                FileTime.fromMillis(System.currentTimeMillis() - 4 * DAY_MS));
        Files.setLastModifiedTime(file("crash-reports/crash-new.txt", "new"),
                FileTime.fromMillis(System.currentTimeMillis() - 2 * DAY_MS));
        launch(settings());
        // On a first run only the two-day-old file goes up; the four-day-old one, past the
        // three-day limit, is recorded as sent all the same.
        assertEquals(List.of("crash crash-new.txt player=Steve pack=Everwyn mods=3 bytes=3"), received());
        assertEquals(Set.of("crash-old.txt", "crash-new.txt"), sent());
    }

    @Test
    void answersDecideWhatIsRemembered() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the upload cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        file("crash-reports/crash-1.txt", "one");
        launch(settings("http://127.0.0.1:" + closedPort, "secret"));
        // A failed connection records nothing, so the next launch against the working server
        // uploads crash-1.
        assertEquals(Set.of(), sent());
        launch(settings());
        assertEquals(1, received().size());

        // 409: the server has it already.
        file("crash-reports/crash-2.txt", "two");
        Files.writeString(server.resolve("Steve/crash-2.txt"), "two");
        launch(settings());
        assertTrue(sent().contains("crash-2.txt"));
        // 401: a wrong key.
        file("crash-reports/crash-3.txt", "three");
        launch(settings(url(crashServer), "wrong"));
        assertTrue(sent().contains("crash-3.txt"));
        // 413: too large for the server.
        file("crash-reports/crash-4.txt", "four");
        // This server's limit is 2 bytes, so the 4-byte body of crash-4 gets 413.
        HttpServer small = CrashServer.start(0, "secret", server, 2);
        launch(settings(url(small), "secret"));
        small.stop(0);
        assertTrue(sent().contains("crash-4.txt"));
        // Still only crash-1: the 409, 401 and 413 answers stored nothing, yet each file was
        // remembered.
        assertEquals(1, received().size());
    }

    @Test
    void aLargeReportIsCutToItsLast3MiB() throws Exception {
        // 10 MiB plus 1000 is 10,486,760 bytes; the server must keep the last 3,145,728 (3 MiB),
        // those from index 7,341,032 on.
        byte[] big = new byte[10 * 1024 * 1024 + 1000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 251);
        Files.write(file("crash-reports/crash-big.txt", ""), big);
        launch(settings());
        assertArrayEquals(Arrays.copyOfRange(big, big.length - 3_145_728, big.length),
                Files.readAllBytes(server.resolve("Steve/crash-big.txt")));
    }

    /** Starts the reporter as onPreLaunch does, after writing the config if given, and waits for its upload. */
    private void launch(String settings) throws Exception {
        if (settings != null) Files.writeString(config, settings);
        new CrashReporter().start(game, config.getParent(), "Steve", 3);
        // Polls every 50 ms, at most 600 times (about 30 seconds), while a thread named
        // EverwynCrashReporter is alive, then returns even if it is still running.
        for (int i = 0; i < 600 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("EverwynCrashReporter")); i++) {
            Thread.sleep(50);
        }
    }

    private String settings() {
        return settings(url(crashServer), "secret");
    }

    private static String settings(String url, String key) {
        return "url=" + url + "/\nkey=" + key + "\npack=Everwyn\n";
    }

    private static String url(HttpServer crashServer) {
        return "http://127.0.0.1:" + crashServer.getAddress().getPort();
    }

    private Path file(String name, String text) throws Exception {
        Path p = game.resolve(name);
        Files.createDirectories(p.getParent());
        // Parent folders are made; the path is returned so callers can set its time or overwrite
        // it.
        return Files.writeString(p, text);
    }

    private void gz(String name, String text) throws Exception {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file(name, "")))) {
            out.write(text.getBytes());
        }
    }

    private List<String> received() throws Exception {
        Path p = server.resolve("received.txt");
        return Files.exists(p) ? Files.readAllLines(p) : List.of();
    }

    private Set<String> sent() throws Exception {
        Path p = config.resolveSibling("everwyn-crash-reporter-sent.txt");
        return Files.exists(p) ? Set.copyOf(Files.readAllLines(p)) : Set.of();
    }
}
