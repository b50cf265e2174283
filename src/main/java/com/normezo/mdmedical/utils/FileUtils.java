package com.normezo.mdmedical.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
    public FileUtils() {
    }

    public static byte[] readFileToBytes(String fileName) {
        File file = new File(fileName);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        DataOutputStream dos = null;

        int counts;

        try {
            fis = new FileInputStream(file);
            dos = new DataOutputStream(baos);
            byte[] buffer = new byte[1024];

            while ((counts = fis.read(buffer)) > 0) {
                dos.write(buffer, 0, counts);
            }

            dos.flush();
        } catch (Exception ignored) {
            // returns null when the file could not be read completely
            return null;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignored) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }

        }

        return baos.toByteArray();
    }
}
