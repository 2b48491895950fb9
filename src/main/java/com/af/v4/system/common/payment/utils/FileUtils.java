/*
 * Packs a single file into a zip archive, unpacks archives into a directory, and turns file
 * contents into a text form and back. encodeFileContent reads a file, compresses it with deflater
 * and Base64-encodes it; decodeFileContent reverses that chain with Base64 decoding and inflater
 * before writing the bytes out, so the two work as a pair. deflater uses the Deflater default zlib
 * wrapping and inflater sets nowrap to false, which keeps their formats matching. The public
 * methods that take paths check them with Spring's Assert, which throws IllegalArgumentException
 * on null, empty or blank text.
 */
package com.af.v4.system.common.payment.utils;

import com.af.v4.system.common.plugins.core.ConvertTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.springframework.util.Assert;

public final class FileUtils {


    /**
     * The end-of-file value.
     */
    public static final int EOF = -1;

    /**
     * 默认buffer大小
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * 将sourceFile生成zip文件保存至targetFile中
     *
     * @return 生成的zip文件路径
     * @throws IOException IO异常
     */
    public static String zip(final String sourceFile, final String targetFile) throws IOException {
        Assert.hasText(sourceFile, "源文件不能为空");
        Assert.hasText(targetFile, "目标文件不能为空");

        File source = new File(sourceFile);
        // Only a regular file is accepted; a directory or missing path fails here before the
        // target archive is created.
        Assert.isTrue(source.isFile(), "源不是文件");

        int len = EOF;
        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        // Try-with-resources closes in reverse order, so closing bos also closes zos, which
        // finishes the entry and writes the archive's directory.
        try (ZipOutputStream zos = new ZipOutputStream(
                new FileOutputStream(targetFile)); BufferedOutputStream bos = new BufferedOutputStream(zos);
                FileInputStream fis = new FileInputStream(source); BufferedInputStream bis = new BufferedInputStream(
                        fis)) {
            // The archive holds exactly one entry named after the source's base name without its
            // directories, e.g. /data/a.txt becomes entry a.txt.
            ZipEntry entry = new ZipEntry(source.getName());
            zos.putNextEntry(entry);
            while ((len = bis.read(buf)) != EOF) {
                bos.write(buf, 0, len);
            }
            // Pushes buffered bytes into the open entry before the streams close.
            bos.flush();
        }
        return targetFile;
    }

    /**
     * 将sourceFile 压缩文件解压缩至目标文件夹中targetDirectory
     *
     * @return 解压缩的文件夹路径
     * @throws IOException IO异常
     */
    public static String unzip(final String sourceFile, final String targetDirectory) throws IOException {
        Assert.hasText(sourceFile, "源文件不能为空");
        Assert.hasText(targetDirectory, "目标文件夹不能为空");

        File source = new File(sourceFile);
        Assert.isTrue(source.isFile(), "源不是文件");

        File target = new File(targetDirectory);
        // A missing target directory is created, including any missing parents; the result of
        // mkdirs is not checked.
        if (!target.exists()) {
            target.mkdirs();
        }

        // The copy loop reads from zis, whose read returns EOF at the end of the current entry
        // rather than the whole archive, which is what ends each inner loop.
        try (InputStream is = new FileInputStream(source); ZipInputStream zis = new ZipInputStream(
                is); BufferedInputStream bin = new BufferedInputStream(zis)) {
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names resolve under targetDirectory; canonical paths collapse "..", so an
                // entry like ../x.txt lands outside and is rejected, and the appended separator
                // stops a sibling such as target2 from passing a plain prefix match against
                // target.
                File file = new File(targetDirectory, entry.getName());
                // 拒绝解压到目标文件夹之外的条目
                if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    throw new IOException("压缩条目超出目标文件夹: " + entry.getName());
                }
                // 目录条目只建目录，继续解压后面的条目
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates parents for nested entries such as a/b.txt when the archive lists no
                // directory entry for them.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                }
                byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                // An existing file at this path is overwritten.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                    int len;
                    while ((len = zis.read(buf)) != EOF) {
                        bos.write(buf, 0, len);
                    }
                    bos.flush();
                }
            }
        }
        // Returns the directory string as passed in, not its canonical form.
        return targetDirectory;
    }

    /**
     * 将卸压后的编码文件内容还原为文件
     *
     * @return 生成的文件路径
     */
    public static String decodeFileContent(final String filePath, final String fileContent) throws Exception {
        Assert.hasText(filePath, "文件路径不能为空");
        Assert.hasText(fileContent, "文件内容不能为空");

        FileOutputStream out = null;
        try {
            // 转换为UTF-8编码的二进制数组
            byte[] encodedFileContentBytes = fileContent.getBytes(StandardCharsets.UTF_8);
            // BASE64解码后的二进制内容
            byte[] fileContentBytes = ConvertTools.base64Decode(encodedFileContentBytes);
            // 解压缩后的二进制内容
            byte[] fileArray = inflater(fileContentBytes);
            // 创建文件
            File file = new File(filePath);
            // Any existing file is deleted and recreated empty, so the result holds only the
            // decoded bytes.
            if (file.exists()) {
                file.delete();
            }
            File parentDirectory = file.getParentFile();
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
            file.createNewFile();
            // 写入文件内容
            out = new FileOutputStream(file);
            // fileArray is the inflated content; a Base64 or zlib error earlier means nothing is
            // written here.
            out.write(fileArray, 0, fileArray.length);
            out.flush();
            return filePath;
        } catch (IOException | DataFormatException e) {
            // IO and data-format failures are rethrown as they are; finally closes the stream
            // whether writing succeeded or not.
            throw e;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 将文件读去并编码为文件内容字符串
     * 读取流程为：二进制化->压缩->base64编码->字符串
     *
     * @return 编码后的字符串
     * @throws IOException IO异常
     */
    public static String encodeFileContent(final String filePath) throws IOException {
        Assert.hasText(filePath, "文件路径不能为空");

        // The whole file is buffered in memory before compression, so memory use grows with file
        // size.
        try (FileInputStream fis = new FileInputStream(filePath); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            while (-1 != (n = fis.read(buffer))) {
                baos.write(buffer, 0, n);
            }
            // 读取二进制内容
            byte[] bytes = baos.toByteArray();
            // 压缩后的二进制内容
            byte[] fileArray = deflater(bytes);
            // BASE64编码后的二进制内容
            return ConvertTools.base64Encode(fileArray);
        }
    }

    /**
     * 解压缩
     *
     * @param inputBytes 需要解压的字节数组
     * @return 解压后的字节数组
     * @throws DataFormatException 数据格式异常
     */
    public static byte[] inflater(final byte[] inputBytes) throws DataFormatException {
        // nowrap false requires the zlib header and checksum that a default Deflater writes, so
        // only deflater's output, or other zlib data, decodes here.
        Inflater decompresser = new Inflater(false);
        decompresser.setInput(inputBytes, 0, inputBytes.length);
        byte[] result = new byte[1024];
        int resultLength = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(inputBytes.length);
        try {
            while (!decompresser.finished()) {
                resultLength = decompresser.inflate(result);
                // inflate returns 0 when it needs more input or a dictionary; since all input was
                // set up front, this means truncated data, e.g. half of a deflater output, and
                // throwing here stops an endless loop.
                if (resultLength == 0) {
                    throw new DataFormatException("压缩数据不完整");
                }
                baos.write(result, 0, resultLength);
            }
            return baos.toByteArray();
        } finally {
            // end releases the native zlib memory on every path, including after the exception
            // above.
            decompresser.end();
            closeQuietly(baos);
        }
    }

    /**
     * 压缩
     *
     * @param inputBytes 需要压缩的字节数组
     * @return 压缩后的字节数组
     */
    public static byte[] deflater(final byte[] inputBytes) {
        Deflater compresser = new Deflater();
        compresser.setInput(inputBytes);
        // finish marks the input complete so deflate emits the final block and finished() can turn
        // true; without it the loop below would not end.
        compresser.finish();

        byte[] result = new byte[1024];
        int compressedDataLength = 0;
        ByteArrayOutputStream baos = null;
        try {
            // Initial capacity is the input length; the buffer grows when compressed output is
            // larger, which happens for very small or random input.
            baos = new ByteArrayOutputStream(inputBytes.length);
            while (!compresser.finished()) {
                compressedDataLength = compresser.deflate(result);
                baos.write(result, 0, compressedDataLength);
            }
            return baos.toByteArray();
        } finally {
            // end frees the Deflater's native memory; closing a ByteArrayOutputStream has no
            // effect.
            compresser.end();
            closeQuietly(baos);
        }
    }

    /**
     * 尝试关闭文件描述符，不抛出异常
     *
     * @param closeable 要关闭的文件描述符
     */
    private static void closeQuietly(final Closeable closeable) {
        // An IOException from close is swallowed; other exception types still propagate.
        try {
            // 资源不为空时
            if (closeable != null) {
                // 关闭文件描述符
                closeable.close();
            }
        } catch (IOException ignore) {
        }
    }
}
