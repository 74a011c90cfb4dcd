package com.netease.plugin.cmread.zip;

import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Writes a ZIP whose entries are encrypted with the password by the traditional PKWARE method.
 */
public class EncryptZipOutput {

    private final ZipOutputStream mZipOut;
    private boolean mEntryOpen = false;

    public EncryptZipOutput(OutputStream out, String password) throws IOException {
        mZipOut = new ZipOutputStream(out, password.toCharArray());
    }

    /** Closes the open entry first, if any. */
    public void putNextEntry(EncryptZipEntry entry) throws IOException {
        closeEntry();
        ZipParameters params = new ZipParameters();
        params.setFileNameInZip(entry.getName());
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        mZipOut.putNextEntry(params);
        mEntryOpen = true;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        mZipOut.write(b, off, len);
    }

    public void closeEntry() throws IOException {
        if (mEntryOpen) {
            mEntryOpen = false;
            mZipOut.closeEntry();
        }
    }

    public void flush() throws IOException {
        mZipOut.flush();
    }

    public void finish() throws IOException {
        closeEntry();
    }

    public void close() throws IOException {
        closeEntry();
        mZipOut.close();
    }
}
