/*
 * Implements the RC4 stream cipher. setKey builds a 256-entry permutation from the key. Each write
 * call then takes one keystream byte, XORs it with one data byte and writes the result, so the
 * same calls both encrypt and decrypt. The permutation and both indices carry over between calls,
 * so setKey must come first, and each output byte depends on how many bytes were written since
 * then.
 */
package com.almetix.iapppdf.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ARCFour {
	private int[] state = new int[256];
	/**
	 * Together with jIndex, this holds the keystream position across write calls; setKey resets
	 * both to 0.
	 */
	private int iIndex; // 持久化的索引i
	private int jIndex; // 持久化的索引j

	// 函数将有符号byte转成int的无符号数
	private static final int toUnsigned(final byte b) {
		// Maps a signed byte onto 0..255 for the key schedule sum, e.g. (byte) 0xF0 is -16 and
		// becomes 240.
		return (b < 0) ? (b + 256) : b;

	}

	// 数组值交换，i和j互换
	private static final void swap(final int[] arr, final int i, final int j) {
		final int tmp = arr[i];
		arr[i] = arr[j];
		arr[j] = tmp;
	}

	// 初始化密钥，密钥长度必须在1-32个字节之间
	public void setKey(final byte[] key) {
		iIndex = 0;
		jIndex = 0;
		if (key.length < 1 || key.length > 32) {
			throw new IllegalArgumentException(
					"number of bytes must be between 1 and 32");
		}
		for (int i = 0; i < state.length; i++) {
			state[i] = i;// 1.初始化s盒
		}
		// Key scheduling repeats the key bytes cyclically, so a 5-byte key supplies key[0..4],
		// key[0..4], ... across the 256 steps.
		for (int i = 0, j = 0; i < state.length; i++) {
			// 2.用密钥打乱s盒
			j = (toUnsigned(key[i % key.length]) + state[i] + j) % 256;
			swap(state, i, j);
		}
	}

	// 加解密
	public void write(final byte b, final OutputStream os) throws IOException {
		iIndex = (iIndex + 1) % 256; // 3.计算k
		jIndex = (state[iIndex] + jIndex) % 256;
		swap(state, iIndex, jIndex);
		// The keystream byte is read after the swap; os.write(int) keeps only the low 8 bits of
		// the XOR result.
		os.write(b
				^ (byte) state[(state[iIndex] + state[jIndex]) % 256]); // 4.计算密钥流，并和b异或
	}

	public void write(final InputStream is, final OutputStream os)
			throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int n = is.read(buffer);
			if (n == -1) {
				return;
			} else {
				write(buffer, 0, n, os);
			}
		}
	}

	public void write(final byte[] buffer, final int toffset, final int num,
			final OutputStream os) throws IOException {
		for (int i = toffset; i < toffset + num; i++) {
			write(buffer[i], os);
		}
	}

	public void write(final byte[] buffer, final OutputStream os)
			throws IOException {
		for (int i = 0; i < buffer.length; i++) {
			write(buffer[i], os);
		}
	}
}
