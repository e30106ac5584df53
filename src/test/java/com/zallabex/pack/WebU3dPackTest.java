/*
 * Exercises the WebGL pack handler on its own, without the service: which directories it accepts,
 * how its upload zip turns back into an output directory, and its checks for mini-game layouts.
 */
package com.zallabex.pack;

import static com.zallabex.MainTest.webGlBuild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.U3dPackInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebU3dPackTest {
    /**
     * Built through the no-argument constructor, like the instances Main.findHandler makes; create
     * then binds a handler to one input path.
     */
    private final WebU3dPack pack = new WebU3dPack();

    @Test
    void supportsOnlyACompleteWebGlBuild(@TempDir Path tmp) throws IOException {
        Path game = webGlBuild(tmp);
        assertTrue(pack.supports(game.toString()));
        // A path to a file, even to index.html, is rejected.
        assertFalse(pack.supports(game.resolve("index.html").toString()));
        Files.move(game.resolve("index.html"), game.resolve("main.html"));
        assertFalse(pack.supports(game.toString()));
        // Each part is restored before the next check, so only one part is missing at a time:
        // first index.html, then Build/x.data.
        Files.move(game.resolve("main.html"), game.resolve("index.html"));
        Files.delete(game.resolve("Build/x.data"));
        assertFalse(pack.supports(game.toString()));
    }

    @Test
    void finalDirectoryIsUnzippedAndAMissingZipFails(@TempDir Path tmp) throws IOException {
        Path game = webGlBuild(tmp);
        String zip = tmp.resolve("up.zip").toString();
        U3dPackInterface handler = pack.create(game.toString());
        assertTrue(handler.createUploadZip(zip));
        // The upload zip is unpacked directly, with no service round trip, so the output must hold
        // the original content.
        assertTrue(handler.generateFinalDirectory(zip, tmp.resolve("out").toString()));
        assertEquals("content of x.wasm.gz", Files.readString(tmp.resolve("out/Build/x.wasm.gz")));
        // A zip that does not exist must give false rather than an exception.
        assertFalse(handler.generateFinalDirectory(tmp.resolve("none.zip").toString(), tmp.resolve("o2").toString()));
    }

    @Test
    void miniGameChecks(@TempDir Path mini) throws IOException {
        assertFalse(pack.hasUnityWeb(mini.toString()));
        Path data = Files.createDirectories(mini.resolve("data-package"));
        // A data file inside data-package and a wasm file at the top level, named in the mini-game
        // pattern.
        Files.writeString(data.resolve("abc123.webgl.data.unityweb.bin.txt"), "data");
        Files.writeString(mini.resolve("f00.webgl.wasm.code.unityweb.wasm.br"), "wasm");
        assertTrue(pack.hasUnityWeb(mini.toString()));
        String unityWeb = pack.searchUnityWebPathInDir(data.toString()).get(0);
        // The data file is only verified once another file in the directory mentions abc123, the
        // start of its name, as game.js does next.
        assertFalse(pack.verifyUnityWebInDirectory(mini.toString(), unityWeb));
        Files.writeString(mini.resolve("game.js"), "load('abc123')");
        assertTrue(pack.verifyUnityWebInDirectory(mini.toString(), unityWeb));
        // The expected path is joined with File.separator, so the check holds on every platform.
        assertEquals(mini + File.separator + "f00.webgl.wasm.code.unityweb.wasm.br",
                pack.searchWasmcodePathInDir(mini.toString()));
        assertFalse(pack.isSplitPackage(mini.toString()));
        // A wasmcode1 subdirectory alone is enough to mark the layout as split.
        Files.createDirectory(mini.resolve("wasmcode1"));
        assertTrue(pack.isSplitPackage(mini.toString()));
    }
}
