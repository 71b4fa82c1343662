/*
 * Reads big-endian fields from a byte array through a cursor that each read advances: unsigned 16-
 * and 32-bit numbers, blocks preceded by a 2-byte length, and zero-terminated strings. reset must
 * supply the array and start offset first, and numeric reads past the end throw
 * IndexOutOfBoundsException.
 */
package com.draronex.diagnostic.framework;

import java.io.UnsupportedEncodingException;

// 数据读取类（逐个字节读）
public final class ByteReader {
	public int position;
	public byte[] data;

	/**
	 * Returns the index of the next zero byte and leaves position just after it; with no zero byte
	 * it returns -1 and position ends at the array length.
	 */
	public final int findTerminator() {
		int index = -1;
		if(this.data != null && this.data.length != 0 && this.position < this.data.length) {
			do {
				if(this.data[this.position] == 0) {
					index = this.position++;
					break;
				}
			} while(++this.position < this.data.length);
		}
		return index;
	}

	public final byte[] readBytes() {
		int length = this.readUnsignedShort();
		byte[] bytes = new byte[length];
		if(length > 0) {
			System.arraycopy(this.data, this.position, bytes, 0, length);
			this.position += length;
		}
		return bytes;
	}

	public final byte readByte() {
		if(this.data != null && this.data.length != 0 && this.position < this.data.length) {
			return this.data[this.position++];
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	public final String readString(String charsetName) {
		int start = this.position;
		int length = this.findTerminator();
		if(length < 0) {
			return "";
		} else {
			// The terminator index minus the start gives the string length, e.g. start 10 and a
			// zero at 14 give 4 bytes, with position left at 15.
			length -= start;
			if(length == 0) {
				return "";
			} else {
				byte[] bytes = new byte[length];
				System.arraycopy(this.data, start, bytes, 0, length);

				try {
					// A single byte below 33, which is a control character or a space, is treated
					// as an empty string.
					if(length == 1 && bytes[0] < 33) {
						return "";
					} else {
						return new String(bytes, charsetName);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return "";
				}
			}
		}
	}

	public final long readUInt32() {
		if(this.data != null && this.data.length != 0 && this.position + 4 <= this.data.length) {
			long value = (long)((this.data[this.position] & 255) << 24 | (this.data[this.position + 1] & 255) << 16 | (this.data[this.position + 2] & 255) << 8 | this.data[this.position + 3] & 255);
			this.position += 4;
			// Masking removes the int's sign, e.g. FF FF FF FF gives int -1 and then 4294967295.
			return value & 4294967295L;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	public final int readUnsignedShort() {
		if(this.data != null && this.data.length != 0 && this.position + 2 <= this.data.length) {
			int value = (this.data[this.position] & 255) << 8 | this.data[this.position + 1] & 255;
			this.position += 2;
			return value & '\uffff';
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	public final void reset(int position, byte[] data) {
		this.data = data;
		this.position = position;
	}
}
