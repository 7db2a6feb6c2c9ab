/*
 * Encodes and decodes standard Base64 with the '+' and '/' alphabet. The decoder skips whitespace
 * and strips trailing whitespace and '=' padding, counting the '=' characters. It returns null on
 * any other byte outside the alphabet. The encoder inserts a '\n' after every 76 output characters
 * and pads the final group with '='. The two directions share only the MAP table, and
 * decode(byte[]) simply decodes the whole array.
 */
package com.tencent.xinge.core.security;

import java.io.UnsupportedEncodingException;

public final class Base64 {

    /**
     * Index-to-character table: entry n is the character for 6-bit value n, so MAP[0] is 'A' and
     * MAP[63] is '/'.
     */
    private static final byte MAP[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
            'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
            'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
            'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', '+', '/',};

    /**
     * Base64 デコード
     * 
     * @param src
     *            Base64エンコードされたバイト文字列
     * @return デコード後のバイト文字列
     */
    public static byte[] decode(byte[] src) {
        return decode(src, src.length);
    }

    public static byte[] decode(byte[] src, int len) {
        // The upper bound assumes every four input bytes yield three output bytes, so 8 input
        // bytes allow 6; whitespace counts toward len, and fewer than 4 bytes give an empty
        // result.
        int size = len / 4 * 3;
        if (size == 0) {
            return new byte[0];
        }
        byte[] output = new byte[size];
        int end = len, count = 0;
        // 終点判定処理
        while (src[end - 1] == '\n' || src[end - 1] == '\r'
                || src[end - 1] == ' ' || src[end - 1] == '\t'
                || src[end - 1] == '=') {
            // Trailing padding characters are counted.
            if (src[end - 1] == '=') {
                count++;
            }
            end--;
        }
        int outbuf = 0, bits = 0, position = 0;
        // position counts only alphabet characters, so whitespace inside the data does not shift
        // the 4-character grouping.
        for (int i = 0; i < end; i++) {
            int value = 0;
            byte c = src[i];
            if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
                // ignore white spaces.
                continue;
            } else if (c >= 'A' && c <= 'Z') {
                value = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                value = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                value = c - '0' + 52;
            } else if (c == '+') {
                value = 0x3e;
            } else if (c == '/') {
                value = 0x3f;
            } else {
                // invalid character
                return null;
            }
            // bit連結
            outbuf = (outbuf << 6) | (byte) value;
            // Every fourth character completes 24 bits, taken as three bytes from the low 24 bits
            // of outbuf; e.g. "TWFu" gives values 19,22,5,46, which form 0x4D616E, that is
            // 'M','a','n'.
            if ((position % 4) == 3) {
                output[bits++] = (byte) ((outbuf & 0xFF0000) >> 16);
                output[bits++] = (byte) ((outbuf & 0xFF00) >> 8);
                output[bits++] = (byte) (outbuf & 0xFF);
            }
            position++;
        }
        // A trailing partial group is shifted left 6 bits per '=' to fill 24 bits; e.g. "TWE="
        // builds 0x1358 4, which shifted by 6 is 0x4D6100 and yields 'M','a'.
        if (count > 0) {
            // Decode the last remainder bytes
            outbuf = outbuf << (6 * count);
            output[bits++] = (byte) ((outbuf & 0xFF0000) >> 16);
            // One '=' means three characters carried two bytes, while two '=' mean only one byte
            // is present.
            if (count == 1) {
                output[bits++] = (byte) ((outbuf & 0xFF00) >> 8);
            }
        }
        // Copies only the bytes actually produced, since size was an upper bound.
        final byte[] output2 = new byte[bits];
        System.arraycopy(output, 0, output2, 0, bits);
        return output2;

    }

    /**
     * Base64 エンコード
     * 
     * @param src
     *            Base64エンコードされていないバイト文字列
     * @param encoding
     *            エンコード
     * @return エンコード後の文字列
     * @throws UnsupportedEncodingException
     */
    public static String encode(byte[] src, String encoding)
            throws UnsupportedEncodingException {
        // エンコード後のバイト文字列を格納するバッファを確保
        byte[] out = new byte[(src.length * 4 / 3 + src.length * 4 / 3 / 76 + 3)];

        int output_size = 0;
        int buffer_size = 0;
        // Length covered by whole 3-byte groups, e.g. 6 for a 7-byte input; the remainder is
        // handled by the switch below.
        int temp = src.length - (src.length % 3);

        for (int j = 0; j < temp; j += 3) {
            // Masking with 0xff stops negative bytes from sign-extending before the shift, which
            // would give an index outside MAP.
            out[output_size++] = MAP[(src[j] & 0xff) >> 2];
            out[output_size++] = MAP[((src[j] & 0x3) << 4)
                    | ((src[j + 1] & 0xff) >> 4)];
            out[output_size++] = MAP[((src[j + 1] & 0xf) << 2)
                    | ((src[j + 2] & 0xff) >> 6)];
            out[output_size++] = MAP[(src[j + 2] & 0x3f)];
            // buffer_size counts inserted newlines, so the difference is the number of Base64
            // characters; a newline follows every 19 groups (76 characters).
            if (((output_size - buffer_size) % 76 == 0) && (output_size != 0)) {
                out[output_size++] = '\n';
                buffer_size++;
            }
        }

        // One leftover byte becomes two characters plus "==", and two leftover bytes become three
        // characters plus "="; unused low bits are zero.
        switch (src.length % 3) {

            case 0:
                break;
            case 1:
                out[output_size++] = MAP[(src[temp] & 0xff) >> 2];
                out[output_size++] = MAP[(src[temp] & 0x3) << 4];
                out[output_size++] = '=';
                out[output_size++] = '=';
                break;
            case 2:
                out[output_size++] = MAP[(src[temp] & 0xff) >> 2];
                out[output_size++] = MAP[((src[temp] & 0x3) << 4)
                        | ((src[temp + 1] & 0xff) >> 4)];
                out[output_size++] = MAP[(src[temp + 1] & 0xf) << 2];
                out[output_size++] = '=';
                break;
        }

        // The ASCII output bytes are turned into a String in the named charset, and an unknown
        // charset name throws UnsupportedEncodingException.
        return new String(out, 0, output_size, encoding);
    }
}
