/*
 * Encrypts and decrypts text with AES in two ways: a string key padded to 16 characters, used with
 * a mode chosen by number and PKCS5 padding plus Base642 encoding, or a password that seeds a
 * SecureRandom to generate a 128-bit key for the provider's default AES transformation.
 * buildTransformation writes the static fields that the keyed methods read right after it, so it
 * must run before each init. The hex helpers turn the raw bytes from the password methods into
 * text and back.
 */
package app.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil2 {
	// 初始化向量
	private static String IV_BYTES = "1234567890123456";
	private static String ALGORITHM = "AES";
	/**
	 * cachedTransformation and useIv are static, so they hold whatever the last
	 * buildTransformation call set and are shared by every caller.
	 */
	private static String cachedTransformation = "";
	private static boolean useIv;
	private static String PADDING = "PKCS5Padding";
	private static int BLOCK_SIZE = 16;
	private static String PAD_CHAR = "0";

	/**
	 * Only case 0 (ECB) clears useIv, because ECB takes no IV. Any number outside 0 to 3 changes
	 * nothing and returns, together with useIv, whatever the previous call left.
	 */
	public static String buildTransformation(int cipherMode) {
		switch (cipherMode) {
			case 0: {
				useIv = false;
				cachedTransformation = (ALGORITHM + "/" + CipherMode.ECB.getName() + "/" + PADDING);
				break;
			}
			case 1: {
				useIv = true;
				cachedTransformation = (ALGORITHM + "/" + CipherMode.CBC.getName() + "/" + PADDING);
				break;
			}
			case 2: {
				useIv = true;
				cachedTransformation = (ALGORITHM + "/" + CipherMode.CFB.getName() + "/" + PADDING);
				break;
			}
			case 3: {
				useIv = true;
				cachedTransformation = (ALGORITHM + "/" + CipherMode.OFB.getName() + "/" + PADDING);
				break;
			}
		}

		return cachedTransformation;
	}


	/* AES算法—解密 */
	public static String decryptString(String encString, String keyStr, int cipherMode) throws Exception {

		// A shorter key is right-padded with '0', so "secret" becomes "secret0000000000". A longer
		// key stays as it is, and cipher.init accepts only 16, 24 or 32 bytes.
		String keyStr2 = padString(keyStr, BLOCK_SIZE, PAD_CHAR);

		// Any failure, such as a wrong key, bad padding or invalid Base64 input, lands in the
		// catch and returns null instead of throwing.
		try {
			byte[] keyData = keyStr2.getBytes("ASCII");

			SecretKeySpec key = new SecretKeySpec(keyData, ALGORITHM);// 用key产生密钥
			Cipher cipher = Cipher.getInstance(buildTransformation(cipherMode));// 使用ALGORITHM算法构造密码器
			IvParameterSpec paramSpec = new IvParameterSpec(IV_BYTES.getBytes());// 使用IV_BYTES作为向量

			if (!useIv) {
				cipher.init(Cipher.DECRYPT_MODE, key);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			}

			// 先解码再解密

			byte[] decryptedData = cipher.doFinal(Base642.decodeBytes(encString.getBytes()));
			String s2 = new String(decryptedData, "utf-8");
			String decryptedStr = s2;
			return decryptedStr;
		} catch (Exception e) {
			return null;
		}
	}


	/* AES算法—加密 */
	public static byte[] encryptBytes(String plainStr, String keyStr, int cipherMode) throws Exception {

		String keyStr2 = padString(keyStr, BLOCK_SIZE, PAD_CHAR);
		// Unlike decryptString, errors here propagate to the caller, and the key bytes come from
		// the platform default charset rather than ASCII.
		Cipher cipher = Cipher.getInstance(buildTransformation(cipherMode));
		byte[] keyData = keyStr2.getBytes();
		SecretKeySpec key = new SecretKeySpec(keyData, ALGORITHM);// 用key产生密钥
		IvParameterSpec paramSpec = new IvParameterSpec(IV_BYTES.getBytes());// 使用IV_BYTES作为向量
		if (!useIv) {
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
		}

		// 先加密再编码

		byte[] encrypted = cipher.doFinal(plainStr.getBytes("utf-8"));
		byte[] encryptedData = Base642.encodeToBytes(encrypted);

		return encryptedData;
	}


	/**
	 * Appends padChar until the length reaches blockSize. With a one-character padChar the result
	 * is exactly blockSize long, so 6 characters get 10 pads. A null source throws
	 * NullPointerException at length().
	 */
	public static String padString(String source, int blockSize, String padChar) {

		int blockLen = blockSize;
		int totalDestLength = blockLen;
		String padChar2 = padChar;
		String source2 = source;
		int totalSrcLength = source2.length();

		if (totalSrcLength < totalDestLength) {

			while (totalSrcLength < totalDestLength) {

				source2 = new StringBuffer().append(source2).append(padChar2).toString();
				totalSrcLength = source2.length();
			}
		}

		return source2;
	}


	/* AES算法（由口令生成密钥）—加密 */
	public static byte[] encryptWithPassword(String data, String keyStrs) {

		try {
			KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);

			// Seeding SecureRandom with the password bytes is what lets decryptWithPassword
			// rebuild the same key. Errors are printed and give null.
			SecureRandom sr = new SecureRandom(keyStrs.getBytes());// 自定义密码
			kgen.init(128, sr);
			SecretKey skey = kgen.generateKey();// 由口令生成密钥
			byte[] raw = skey.getEncoded();// 得到二进制格式密钥

			SecretKeySpec skeySpec = new SecretKeySpec(raw, ALGORITHM);// 转换密钥
			// With only "AES", the provider picks the mode and padding, so both password methods
			// must run under the same provider for their results to match.
			Cipher cipher = Cipher.getInstance(ALGORITHM); // 创建密码器
			byte[] byteContent = data.getBytes("UTF-8");// 数据源

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);// 初始化为加密模式的密码器
			byte[] result = cipher.doFinal(byteContent);// 加密
			return result;

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}


	/* AES算法（由口令生成密钥）—解密 */
	public static byte[] decryptWithPassword(byte[] data, String keyStrs) {

		try {
			KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
			// Must derive the key exactly as encryptWithPassword does, or doFinal fails and null
			// is returned.
			SecureRandom sr = new SecureRandom(keyStrs.getBytes()); // 自定义密码
			kgen.init(128, sr);
			SecretKey skey = kgen.generateKey();
			byte[] raw = skey.getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, ALGORITHM);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] original = cipher.doFinal(data);

			return original;
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}


	// 二进制转成16进制字符串，便于字节流传输
	public static String bytesToHex(byte[] buf) {

		StringBuffer strbuf = new StringBuffer();

		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xFF maps a byte to 0 to 255, so -1 gives "ff" and 10 gives "a", which
			// is padded to "0A". The output has two uppercase digits per byte.
			String byteStr = Integer.toHexString(0xFF & buf[i]);

			if (byteStr.length() == 1)
				byteStr = '0' + byteStr;

			strbuf.append(byteStr.toUpperCase());
		}

		return strbuf.toString();
	}

	// 16进制字符串转成二进制
	public static byte[] hexToBytes(String hex) {
		if (hex.length() < 1)
			return null;
		else {
			// An empty string returns null above. Each digit pair gives one byte, so "0AFF" yields
			// 10 and -1 (255 cast to byte). An odd final digit is ignored, and a non-hex digit
			// throws NumberFormatException.
			byte[] result = new byte[hex.length() / 2];

			for (int i = 0; i < hex.length() / 2; i++) {
				int high = Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16);
				int low = Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16);
				result[i] = (byte) (high * 16 + low);
			}

			return result;
		}
	}

}
