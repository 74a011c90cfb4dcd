package com.netease.plugin.cmread.zip;

import java.util.zip.ZipEntry;

/**
 * An entry of an {@link EncryptZipOutput}, named by its path inside the archive.
 */
public class EncryptZipEntry extends ZipEntry {

    public EncryptZipEntry(String name) {
        super(name);
    }
}
