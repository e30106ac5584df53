/*
 * Builds a source directory and two zips, one listing the original files and one with the
 * processed versions, then checks each case of WinMerge.mergeWithAssetbundle: deleted,
 * overwritten, head-patched, newly created, and an entry that points outside the output.
 */
package com.zallabex.swputil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WinMergeTest {
    /**
     * Writes entries in map order with no directory entries, taking each name exactly as given, so
     * names such as ../evil.txt reach the merge unchanged.
     */
    private static String zip(Path zip, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return zip.toString();
    }

    @Test
    void mergeDeletesOverwritesAndPatchesAssetbundleHeads(@TempDir Path tmp) throws IOException {
        Path src = Files.createDirectories(tmp.resolve("src"));
        // A 1000-byte bundle of 'x', so any byte the patch leaves alone is still 'x'.
        byte[] bundle = new byte[1000];
        Arrays.fill(bundle, (byte) 'x');
        Map<String, byte[]> original = new LinkedHashMap<>();
        original.put("a.txt", "gone".getBytes(StandardCharsets.UTF_8));
        original.put("b.txt", "old".getBytes(StandardCharsets.UTF_8));
        original.put("ab.bundle", bundle);
        // Only 100 bytes, shorter than the 300-byte processed head.
        original.put("short.bundle", Arrays.copyOf(bundle, 100));
        for (Map.Entry<String, byte[]> entry : original.entrySet()) {
            Files.write(src.resolve(entry.getKey()), entry.getValue());
        }
        byte[] packedHead = new byte[300];
        Arrays.fill(packedHead, (byte) 'e');
        // The processed head is 300 bytes: "UnityFS" followed by 293 bytes of 'e'.
        System.arraycopy("UnityFS".getBytes(StandardCharsets.US_ASCII), 0, packedHead, 0, 7);
        Map<String, byte[]> packed = new LinkedHashMap<>();
        packed.put("b.txt", "new".getBytes(StandardCharsets.UTF_8));
        packed.put("ab.bundle", packedHead);
        packed.put("short.bundle", packedHead);
        packed.put("new/dir/new.bundle", packedHead);
        packed.put("../evil.txt", "outside".getBytes(StandardCharsets.UTF_8));

        Path out = tmp.resolve("out");
        WinMerge merge = new WinMerge(src.toString(), out.toString());
        assertTrue(merge.init());
        assertTrue(merge.mergeWithAssetbundle(zip(tmp.resolve("orig.zip"), original),
                zip(tmp.resolve("packed.zip"), packed)));

        // a.txt appears only in the original zip, so it disappears from the output while the
        // source copy stays.
        assertFalse(Files.exists(out.resolve("a.txt")));
        assertTrue(Files.exists(src.resolve("a.txt")));
        assertEquals("new", Files.readString(out.resolve("b.txt")));
        byte[] merged = Files.readAllBytes(out.resolve("ab.bundle"));
        // The bundle keeps its 1000 bytes: the first 300 are the processed head and byte 300 is
        // still the original 'x'.
        assertEquals(1000, merged.length);
        assertArrayEquals(packedHead, Arrays.copyOf(merged, 300));
        assertEquals('x', merged[300]);
        // The 100-byte bundle is replaced by the full 300-byte head, not cut down to its old
        // length.
        assertArrayEquals(packedHead, Files.readAllBytes(out.resolve("short.bundle")));
        assertArrayEquals(packedHead, Files.readAllBytes(out.resolve("new/dir/new.bundle")));
        // The ../evil.txt entry must not be written beside the output directory.
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
        // The processed zip is expected to be gone once the merge finishes.
        assertFalse(Files.exists(tmp.resolve("packed.zip")));
        // An output directory inside the source is refused by init.
        assertFalse(new WinMerge(src.toString(), src.resolve("inside").toString()).init());
    }
}
