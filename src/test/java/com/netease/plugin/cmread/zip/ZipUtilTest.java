package com.netease.plugin.cmread.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private File file(String path, String content) throws IOException {
        File f = new File(mTmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static String read(ZipFile zip, FileHeader header) throws IOException {
        try (InputStream in = zip.getInputStream(header)) {
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            return n < 0 ? "" : new String(buf, 0, n, "UTF-8");
        }
    }

    @Test
    public void zipEncryptsOneFileWithThePassword() throws IOException {
        File dest = new File(mTmp.getRoot(), "out.zip");
        assertTrue(ZipUtil.zip(file("page.txt", "chapter one"), dest, "pw"));
        ZipFile zip = new ZipFile(dest, "pw".toCharArray());
        FileHeader header = zip.getFileHeaders().get(0);
        assertEquals("page.txt", header.getFileName());
        assertTrue(header.isEncrypted());
        assertEquals(EncryptionMethod.ZIP_STANDARD, header.getEncryptionMethod());
        assertEquals("chapter one", read(zip, header));
        try {
            ZipFile wrong = new ZipFile(dest, "bad".toCharArray());
            read(wrong, wrong.getFileHeaders().get(0));
            fail("a wrong password opened the entry");
        } catch (IOException expected) {
        }
    }

    @Test
    public void zipOfMissingFileReturnsFalse() {
        assertFalse(ZipUtil.zip(new File(mTmp.getRoot(), "none"), new File(mTmp.getRoot(), "out.zip"), "pw"));
    }

    @Test
    public void zipDirNamesEntriesRelativeToBasePath() throws IOException {
        file("dir/a.txt", "A");
        file("dir/sub/deeper/b.txt", "B");
        File dir = new File(mTmp.getRoot(), "dir");
        File dest = new File(mTmp.getRoot(), "dir.zip");
        ZipUtil.zipDir(dir.getAbsolutePath() + File.separator, dir, dest, "pw");
        ZipFile zip = new ZipFile(dest, "pw".toCharArray());
        List<String> entries = new ArrayList<>();
        for (FileHeader h : zip.getFileHeaders()) {
            assertTrue(h.isEncrypted());
            entries.add(h.getFileName() + ":" + read(zip, h));
        }
        entries.sort(null);
        assertEquals("[a.txt:A, sub/deeper/b.txt:B]", entries.toString());
    }

    @Test
    public void writeByteFileWritesOrReturnsFalse() throws IOException {
        File dest = new File(mTmp.getRoot(), "data.bin");
        assertTrue(ZipUtil.writeByteFile(new byte[] {7, 8}, dest));
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(dest.toPath()));
        assertFalse(ZipUtil.writeByteFile(new byte[] {7}, new File(mTmp.getRoot(), "no/such/data.bin")));
    }
}
