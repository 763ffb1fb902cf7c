/*
 * Byte helpers: big-endian conversion between an int and four bytes, and concatenation of arrays.
 * Also whole-file read and write in the app's private file storage. toBytes and parseFromBytes
 * form a reversible encoding: object to Gson JSON, then UTF-8 bytes, then every bit inverted, and
 * back.
 */
package com.jalrarex.common;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 字节相关工具类
 */
public class ByteUtil {

    public static int bytesToInt(byte[] b) {
        int ret = 0;
        for (int i = 0; i < 4; i++) {
            // Reads the first four bytes big-endian. Masking with 0xff stops sign extension, so
            // {0x00, 0x00, 0x01, 0xFF} gives 511. Arrays shorter than four throw, and extra bytes
            // are ignored.
            ret += (b[i] & 0xff) << (3 - i) * 8;
        }
        return ret;
    }

    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Most significant byte first, the inverse of bytesToInt: 511 gives {0, 0, 1, -1}.
            b[i] = (byte) (n >> (3 - i) * 8 & 0xff);
        }
        return b;
    }

    public static byte[] combineBytes(byte[]... bytes) {

        int len = 0;
        int offset = 0;

        // The first pass sizes the result, the second copies each array in argument order.
        for (byte[] b : bytes) {
            len += b.length;
        }

        byte[] bb = new byte[len];

        for (byte[] b : bytes) {
            System.arraycopy(b, 0, bb, offset, b.length);
            offset += b.length;
        }

        return bb;

    }

    /**
     * @param fileName
     *            文件名
     * @param bytes
     *            bytes
     * @param ctx
     *            context
     */
    public static void writeFile(String fileName, byte[] bytes, Context ctx) {
        try {
            FileOutputStream fout = ctx.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param fileName
     *            文件名
     * @param ctx
     *            Context
     * @return bytes
     * @throws IOException
     *             IOException
     */
    public static byte[] readFile(String fileName, Context ctx)
            throws IOException {

        byte[] bs = null;
        try {
            FileInputStream fin = ctx.openFileInput(fileName);
            // available() is taken as the whole file length and a single read() fills the buffer.
            // On any failure the exception is logged and null is returned.
            int length = fin.available();
            bs = new byte[length];
            fin.read(bs);
            fin.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bs;

    }

    /**
     * 逐字节取反（原地修改）
     *
     * @param bb 字节数组
     */
    public static void confuse(byte[] bb) {
        int count = bb.length;
        for (int i = 0; i < count; i++) {
            byte temp = bb[i];
            // XOR with 0xFF flips every bit, so applying it twice restores the input.
            bb[i] = (byte) (temp ^ (byte) 0xFF);
        }
    }

    /**
     * 对象转为 JSON 后编码为取反的 UTF-8 字节
     *
     * @param ts 对象
     * @param <T> 对象类型
     * @return bytes
     */
    public static <T> byte[] toBytes(T ts) {
        String json = new Gson().toJson(ts);
        byte[] bb = new byte[0];
        try {
            bb = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The bytes are inverted in place just before returning them.
        confuse(bb);
        return bb;
    }

    /**
     * 从取反的 UTF-8 JSON 字节解析对象，类型取自 ts
     *
     * @param bb 字节数组
     * @param ts 同类型的对象
     * @param <T> 对象类型
     * @return 解析出的对象
     */
    public static <T> T parseFromBytes(byte[] bb, T ts) {
        // Inverts bb in place, so the caller's array is changed. Parsing uses the runtime class of
        // ts, so generic type arguments inside it are not known to Gson.
        confuse(bb);
        String json = null;
        try {
            json = new String(bb, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return (T) new Gson().fromJson(json, ts.getClass());
    }
}
