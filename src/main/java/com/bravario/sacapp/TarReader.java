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
        try {
            BufferedInputStream bis = new BufferedInputStream(tarInputStream);
            Throwable bufferedPrimary = null;

            try {
                TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(bis);
                Throwable tarPrimary = null;

                try {
                    TarArchiveEntry entry;
                    while((entry = tarArchiveInputStream.getNextTarEntry()) != null) {
                        if (!entry.isDirectory()) {
                            String entryName = entry.getName();
                            String fileName = "/" + entryName;
                            byte[] fileData = new byte[(int)entry.getSize()];
                            IOUtils.readFully(tarArchiveInputStream, fileData);
                            this.fileMap.put(fileName, fileData);
                        }
                    }
                } catch (Throwable readError) {
                    tarPrimary = readError;
                    throw readError;
                } finally {
                    if (tarArchiveInputStream != null) {
                        if (tarPrimary != null) {
                            try {
                                tarArchiveInputStream.close();
                            } catch (Throwable closeError) {
                                tarPrimary.addSuppressed(closeError);
                            }
                        } else {
                            tarArchiveInputStream.close();
                        }
                    }

                }
            } catch (Throwable tarError) {
                bufferedPrimary = tarError;
                throw tarError;
            } finally {
                if (bis != null) {
                    if (bufferedPrimary != null) {
                        try {
                            bis.close();
                        } catch (Throwable closeError) {
                            bufferedPrimary.addSuppressed(closeError);
                        }
                    } else {
                        bis.close();
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public byte[] get(String fileName) {
        return this.fileMap.containsKey(fileName) ? (byte[])this.fileMap.get(fileName) : new byte[0];
    }
}
