/*
 * Checks that FileUtils.unzip writes each file entry of a zip into a target folder that already
 * exists, keeping relative paths, including a file listed under an explicit directory entry.
 */
package com.af.v4.system.common.payment.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void unzipExtractsEveryEntryIntoAnExistingFolder(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("recon.zip");
        // The stream must be closed before unzip runs, because closing writes the zip's central
        // directory.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("detail/"));
            out.putNextEntry(new ZipEntry("detail/pay.txt"));
            out.write("PAY".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("refund.txt"));
            out.write("REFUND".getBytes(StandardCharsets.UTF_8));
        }
        Path target = Files.createDirectory(dir.resolve("out"));
        FileUtils.unzip(zip.toString(), target.toString());
        assertEquals("PAY", Files.readString(target.resolve("detail/pay.txt")));
        assertEquals("REFUND", Files.readString(target.resolve("refund.txt")));
    }
}
