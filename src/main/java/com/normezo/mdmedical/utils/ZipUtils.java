/*
 * Writes a zip from a list of files or folders, and extracts a zip into a folder while skipping
 * entries whose paths would leave it. Both directions close their streams in finally blocks, so a
 * failing entry throws IOException without leaving the archive open.
 */
package com.normezo.mdmedical.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void unzip(File zipFile, String outDir) throws IOException {
        File out = new File(outDir);

        if (!out.exists()) {
            out.mkdirs();
        }

        ZipFile zipObj = new ZipFile(zipFile);
        try {
        Enumeration<? extends ZipEntry> enu = zipObj.entries();
        while (enu.hasMoreElements()) {
            ZipEntry entryObj = (ZipEntry) enu.nextElement();
            String name = "";
            name = entryObj.getName();
            InputStream in = zipObj.getInputStream(entryObj);
            // Names are joined onto outDir as given, so a name such as "../x" is caught only by
            // the canonical-path check below.
            String outPath = outDir + File.separator + name;
            name = outPath;

            File file = new File(name);
            // skip entries that would be written outside the output directory
            if (!file.getCanonicalPath().startsWith(out.getCanonicalPath() + File.separator)) {
                in.close();
                continue;
            }
            if (entryObj.isDirectory()) {
                in.close();
                file.mkdirs();
                continue;
            }
            // Parents are made for entries listed before their folders; an existing file is
            // overwritten by the stream below.
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }

            OutputStream out1 = null;
            try {
                out1 = new FileOutputStream(file);
                byte[] buf1 = new byte[1 << 20];
                int len;
                while ((len = in.read(buf1)) > 0) {
                    out1.write(buf1, 0, len);
                }
            } finally {
                try {
                    in.close();
                } finally {
                    if (out1 != null) {
                        out1.close();
                    }
                }
            }
        }
        } finally {
            zipObj.close();
        }
    }

    private static void addToZip(File file, ZipOutputStream outputStream, String dir) throws IOException {
        // With an empty or blank dir the entry is just the file name; inside folder "1000", a file
        // "a.txt" becomes "1000/a.txt" with the platform separator.
        String entryName = dir + (dir.trim().length() == 0 ? "" : File.separator) + file.getName();
        if (!file.isDirectory()) {
            byte[] data = new byte[1 << 20];
            int count;
            BufferedInputStream entryStream = new BufferedInputStream(new FileInputStream(file), 1 << 20);
            try {
                outputStream.putNextEntry(new ZipEntry(entryName));
                while ((count = entryStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
            } finally {
                entryStream.close();
            }
            // closeEntry ends this entry before the next putNextEntry; folders add no entries of
            // their own, so an empty folder leaves no trace in the zip.
            outputStream.flush();
            outputStream.closeEntry();
        } else {
            File[] flist = file.listFiles();
            for (File f : flist) {
                addToZip(f, outputStream, entryName);
            }

        }
    }

    public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
        // Opening the stream creates or truncates zipFile; each listed item is placed at the top
        // level, and two items with the same name make ZipOutputStream throw a duplicate-entry
        // ZipException.
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1 << 20));
        try {
            for (File file : files) {
                addToZip(file, zipOut, "");
            }
        } finally {
            // close writes the zip's central directory, without which the archive can't be read.
            zipOut.close();
        }
    }
}
