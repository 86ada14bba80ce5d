/*
 * Static helpers for files: buffered stream wrappers with a 512 KB buffer; creating, deleting and
 * checking files and directories; copying by path, file or stream; and mapping a remote image URL
 * to a cache path under Constants.DIR.IMAGE_CACHE. The path and file copy methods funnel into the
 * stream copy, which wraps both sides in buffered streams and closes them when done. Failures are
 * printed rather than thrown, so callers get null or false, or the copy simply stops.
 */
package com.selveria.lt.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    /**
     * 524288 bytes; each buffered stream and each stream copy allocates a buffer of this size.
     */
    private final static int bufferSize = 512 * 1024;// 512KB的buffer

    /**
     * 创建BufferedOutputStream
     */
    public static OutputStream makeBufferedOutputStream(File file) {
        OutputStream out = null;

        try {
            out = makeBufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return out;
    }

    public static OutputStream makeBufferedOutputStream(OutputStream out) {
        return new BufferedOutputStream(out, bufferSize);
    }

    /**
     * 创建BufferedInputStream
     */
    public static InputStream makeBufferedInputStream(File file) {
        InputStream in = null;
        try {
            in = makeBufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return in;
    }

    public static InputStream makeBufferedInputStream(InputStream in) {
        return new BufferedInputStream(in, bufferSize);
    }

    /**
     * 创建新文件
     */
    public static Boolean createNewFile(File file) {
        ensureParentExist(file);

        if (file.exists()) {
            delete(file);
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * 确保父目录存在
     */
    public static void ensureParentExist(File file) {
        File parent = file.getParentFile();

        // A bare file name has no parent, so nothing is created in that case.
        if (null != parent && !parent.exists()) {
            mkdirs(parent);
        }
    }

    /**
     * 创建目录
     */
    public static void mkdirs(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * 删除文件
     */
    public static void delete(File file) {
        if (null != file && file.exists()) {
            file.delete();
        }
    }

    /**
     * 文件是否存在
     */
    public static Boolean doesExisted(File file) {
        // A null file counts as not existing.
        return (null != file && file.exists()) ? true : false;
    }

    /**
     * 复制文件 可能有比较多的磁盘io操作
     *
     * @param src  源文件路径
     * @param dest 目的文件路径
     */
    public static void copy(String src, String dest) {
        copy(new File(src), new File(dest));
    }

    /**
     * 复制文件 可能有比较多的磁盘io操作
     *
     * @param src  源文件路径
     * @param dest 目的文件路径
     */
    public static void copy(File src, File dest) {
        ensureParentExist(dest);

        FileInputStream in = null;
        try {
            in = new FileInputStream(src);
            // The stream copy closes both streams, so nothing needs closing here when both files
            // open.
            FileUtils.copy(in, new FileOutputStream(dest));
        } catch (FileNotFoundException e) {
            // When dest cannot be opened, the source already opened is closed here.
            CleanUtils.closeStream(in);
            e.printStackTrace();
        }
    }

    /**
     * 复制文件 可能有比较多的磁盘io操作
     *
     * @param src  源文件输入流
     * @param dest 目的文件输出流
     */
    public static void copy(InputStream src, OutputStream dest) {
        InputStream in = null;
        OutputStream out = null;
        final byte[] tmp = new byte[bufferSize];
        int len;

        try {
            in = makeBufferedInputStream(src);
            out = makeBufferedOutputStream(dest);

            while (true) {
                len = in.read(tmp);

                // A read of 0 or -1 ends the loop, and each chunk is flushed as soon as it is
                // written.
                if (len > 0) {
                    out.write(tmp, 0, len);
                    out.flush();
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CleanUtils.closeStream(in);
            CleanUtils.closeStream(out);
        }
    }

    /**
     * 通过远程图片url获取对应的sdcard上的缓存文件路径
     */
    public static String getCacheFilePath(String remoteUrl) {
        MessageDigest digest = buildMessageDigest();

        // The URL bytes use the platform default charset. The SHA-1 digest, as hex, becomes the
        // file name, so equal URLs share one cache file.
        digest.update(remoteUrl.getBytes());

        String key = Utils.bytesToHexString(digest.digest());

        return new StringBuilder(Constants.DIR.IMAGE_CACHE).append(
                key).toString();
    }

    private static MessageDigest buildMessageDigest() {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md;
    }
}
