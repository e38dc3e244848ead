/*
 * Reads a whole tar stream into memory, keyed by each regular entry's path with a leading slash,
 * and serves file contents by that path. load can be called more than once, and later entries with
 * the same path replace earlier ones. Read errors are printed, and entries read before the error
 * stay in the map.
 */
package com.bravario.sacapp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class TarReader {
    private HashMap<String, byte[]> fileMap = new HashMap<>();

    public TarReader() {
    }

    public void load(InputStream tarInputStream) {
        try (BufferedInputStream bis = new BufferedInputStream(tarInputStream);
             TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(bis)) {
            TarArchiveEntry entry;
            while((entry = tarArchiveInputStream.getNextTarEntry()) != null) {
                if (!entry.isDirectory()) {
                    // For example, an entry named www/index.html is stored as /www/index.html,
                    // matching URL-style lookup paths.
                    String fileName = "/" + entry.getName();
                    byte[] fileData = new byte[(int)entry.getSize()];
                    IOUtils.readFully(tarArchiveInputStream, fileData);
                    this.fileMap.put(fileName, fileData);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public byte[] get(String fileName) {
        // An unknown path returns an empty array instead of null, so a missing file looks the same
        // as an empty one.
        return this.fileMap.containsKey(fileName) ? this.fileMap.get(fileName) : new byte[0];
    }
}
