/*
 * Converts between numbers, strings and byte layouts. Up to eight bytes become a big-endian long,
 * strings become UTF-8 with a trailing zero, and arrays gain a 2-byte big-endian length prefix;
 * the last two are the forms that ByteReader.readString and readBytes consume.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

// 数值工具类
public final class ByteUtils {

	public static long bytesToLong(byte[] bytes) {
		long result = 0L;

		int count;
		if(bytes.length > 8) {
			count = 8;
		} else {
			count = bytes.length;
		}

		for(int i = 0; i < count; ++i) {
			byte current = bytes[i];
			// Only the first eight bytes count; for example {0x01, 0x02} gives 0x0102 = 258.
			result |= ((long)current & 255L) << (count - 1 - i) * 8;
		}

		return result;
	}

	public static byte[] toNullTerminatedBytes(String value) throws UnsupportedEncodingException {
		if(TextUtils.isEmpty(value)) {
			return new byte[]{0};
		}

		byte[] array = value.getBytes("UTF-8");
		int length = array.length;
		byte[] dst = new byte[length + 1];
		System.arraycopy(array, 0, dst, 0, array.length);
		dst[length] = 0;

		return dst;
	}

	public static byte[] withLengthPrefix(byte[] array) {
		if(array != null && array.length != 0) {
			byte[] result = new byte[array.length + 2];
			// Lengths above 65535 keep only their low 16 bits in the prefix.
			result[0] = (byte)(array.length >> 8 & 255);
			result[1] = (byte)(array.length & 255);
			System.arraycopy(array, 0, result, 2, array.length);
			return result;
		} else {
			return new byte[]{0, 0};
		}
	}
}
