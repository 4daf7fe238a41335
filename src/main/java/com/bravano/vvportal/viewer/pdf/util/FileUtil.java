package com.bravano.vvportal.viewer.pdf.util;

import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Decrypts a stored lesson into the course's media cache: each byte XOR the key's bytes in
     * turn. Returns the copy's path, or "" on failure.
     */
    public static String getCacheFile(int courseId, String srcPath, String key) {
        File src = new File(srcPath);
        File dir = FileTool.getMediaCacheDir(courseId);
        File out = new File(dir, src.getName());
        byte[] k = key.getBytes();
        dir.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            long pos = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                for (int i = 0; i < n; i++, pos++) {
                    buf[i] ^= k[(int) (pos % k.length)];
                }
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            out.delete();
            return "";
        }
    }
}
