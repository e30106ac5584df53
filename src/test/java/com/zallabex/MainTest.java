/*
 * Runs Main.run end to end against the local service from ProtectionServiceStub, which hands each
 * uploaded zip back unchanged, so a successful run must leave output files identical to the input
 * files. The service starts once for the whole class on a free port, and every test reaches it
 * through config. The helpers config and webGlBuild are public static because ServiceNetTest and
 * WebU3dPackTest import them.
 */
package com.zallabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallabex.exception.ProcetionException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ProtectionServiceStub;

public class MainTest {
    static HttpServer service;

    @BeforeAll
    static void startService() throws IOException {
        // Port 0 lets the system choose a free port; config(Path) reads the chosen port back from
        // the server address.
        service = ProtectionServiceStub.start(0);
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    /** Writes a settings file pointing at url. */
    public static String config(Path dir, String url) throws IOException {
        // Files.writeString replaces any earlier config.ini in the same directory, so repeated
        // calls in one temp directory leave only the newest address.
        return Files.writeString(dir.resolve("config.ini"), "[service]\nurl = " + url + "\n").toString();
    }

    static String config(Path dir) throws IOException {
        return config(dir, "http://localhost:" + service.getAddress().getPort());
    }

    /** Makes a small Unity WebGL build directory. */
    public static Path webGlBuild(Path dir) throws IOException {
        Path game = Files.createDirectories(dir.resolve("game/Build"));
        for (String name : new String[]{"x.loader.js", "x.framework.js", "x.wasm.gz", "x.data"}) {
            Files.writeString(game.resolve(name), "content of " + name);
        }
        Files.writeString(game.resolveSibling("index.html"), "<html></html>");
        // Returns the directory that holds index.html and Build, not Build itself.
        return game.getParent();
    }

    @Test
    void helpExitsZeroAndBadArgumentsFail(@TempDir Path tmp) throws Exception {
        // The -h case runs in a child JVM because main ends with System.exit, which would stop the
        // test JVM; the failure cases call run directly.
        Process help = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.zallabex.Main", "-h").start();
        assertTrue(new String(help.getInputStream().readAllBytes()).contains("-inputfile"));
        assertEquals(0, help.waitFor());
        // Both an empty argument list and an unknown option after a valid one are expected to give
        // status 1.
        assertEquals(1, Main.run(new String[0]));
        assertEquals(1, Main.run(new String[]{"-inputfile", tmp.toString(), "-bogus"}));
    }

    @Test
    void protectsAWebGlBuildIntoTheOutputDirectory(@TempDir Path tmp) throws IOException {
        Path game = webGlBuild(tmp);
        Path out = tmp.resolve("out");
        // The trailing slash checks that an input path ending in a separator is still accepted;
        // because the zip comes back unchanged, x.wasm.gz must match byte for byte and index.html
        // must land at the output root.
        assertEquals(0, Main.run(new String[]{"-inputfile", game + "/", "-outputfile", out.toString(),
                "-config", config(tmp), "-appid", "wx1", "-signProtect", "-resEncTypes", ".mp3"}));
        assertArrayEquals(Files.readAllBytes(game.resolve("Build/x.wasm.gz")),
                Files.readAllBytes(out.resolve("Build/x.wasm.gz")));
        assertTrue(Files.isRegularFile(out.resolve("index.html")));
    }

    @Test
    void assetbundleModeMergesIntoACopyOfTheSource(@TempDir Path tmp) throws IOException {
        Path game = webGlBuild(tmp);
        Path out = tmp.resolve("merged");
        assertEquals(0, Main.run(new String[]{"-inputfile", game.toString(), "-outputfile", out.toString(),
                "-config", config(tmp), "-optype_assetbundle_enc_h5"}));
        // The merged output keeps the source's data while the source file still exists, so the
        // merge writes into a copy of the input.
        assertEquals("content of x.data", Files.readString(out.resolve("Build/x.data")));
        assertTrue(Files.isRegularFile(game.resolve("Build/x.data")));
    }

    @Test
    void unsupportedInputOrMissingSettingsFails(@TempDir Path tmp) throws IOException {
        String ini = config(tmp);
        Files.writeString(tmp.resolve("index.html"), "<html></html>");
        // At this point tmp holds only config.ini and index.html, with no Build directory, so no
        // handler is expected to accept it.
        assertEquals(1, Main.run(new String[]{"-inputfile", tmp.toString(), "-config", ini}));
        assertEquals(1, Main.run(new String[]{"-inputfile", webGlBuild(tmp).toString(),
                "-config", tmp.resolve("missing.ini").toString()}));
        // Neither failed run may leave this directory behind in tmp.
        assertFalse(Files.exists(tmp.resolve("game_fairguard_protected")));
    }

    @Test
    void testModeKeepsStackTraces(@TempDir Path tmp) throws IOException {
        // Outside test mode the project's exceptions carry no stack trace.
        assertEquals(0, new ProcetionException("outside test mode").getStackTrace().length);
        try {
            // -test makes run set the static Constants.isTest before the run fails on the
            // unsupported input; the finally block clears it so later tests again see exceptions
            // without traces.
            assertEquals(1, Main.run(new String[]{"-inputfile", tmp.toString(), "-config", config(tmp),
                    "-test", "on"}));
            assertNotEquals(0, new ProcetionException("in test mode").getStackTrace().length);
        } finally {
            Constants.isTest = false;
        }
    }
}
