/*
 * Encrypts and decrypts strings with AES, using a 16-character key whose ASCII bytes form a
 * 128-bit key, and carries the ciphertext as hex text. encrypt turns the plaintext bytes into
 * ciphertext, passes them through bytesToHex and then lowercases the result. decrypt runs the
 * reverse path through hexToBytes. Mode and padding come from the provider's defaults for the bare
 * "AES" transformation, so both sides rely on providers that share those defaults.
 */
package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密和解密
 */
public class AesUtil {

    /**
     * 解密
     * 
     * @param src
     *           密文
     * @return 明文，出错返回null
     * @throws Exception
     */
    public static String decrypt(String src, String key) throws Exception {
        // Every failure inside, including bad hex or a bad key, is caught and turned into null, so
        // callers see null instead of the declared exception.
        try {
            if (key==null) {
                    System.out.print("Key为空null");
                    return null;
            }
            // 判断Key是否为16位
            if (key.length() != 16) {
                    System.out.print("Key长度不是16位");
                    return null;
            }
            byte[] raw = key.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            byte[] encrypted1 = hexToBytes(src);
            try {
                byte[] original = cipher.doFinal(encrypted1);
                // The plaintext bytes are decoded with the platform default charset, which matches
                // the getBytes() in encrypt only when both sides run with the same default.
                String originalString = new String(original);
                return originalString;
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return null;
        }

    }
    
    /**
     * 加密
     * @param sSrc 明文
     * @return 16进制密文
     * @throws Exception 
     */
    public static String encrypt(String sSrc, String sKey) throws Exception {
		if (sKey == null) {
			System.out.print("Key为空null");
			return null;
		}
		// 判断Key是否为16位
		if (sKey.length() != 16) {
			System.out.print("Key长度不是16位");
			return null;
		}
		byte[] raw = sKey.getBytes("ASCII");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		// Unlike decrypt, exceptions from the cipher propagate to the caller here.
		byte[] encrypted = cipher.doFinal(sSrc.getBytes());
		
		return bytesToHex(encrypted).toLowerCase() ;// 转为小写16进制字符串
	}
    
    /** 
     * 将16进制转换为二进制 
     *  
     * @param hexStr 
     * @return 
     */  
    public static byte[] hexToBytes(String hexStr) {  
        // Null or odd-length input yields null. Either hex case is accepted, so "0aFF" gives {10,
        // -1}.
        if (hexStr == null) {  
            return null;  
        }  
        if (hexStr.length() % 2 == 1) {  
            return null;  
        }  
        byte[] b = new byte[hexStr.length() / 2];  
        for (int i = 0; i != hexStr.length() / 2; i++) {  
            b[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);  
        }  
        return b;  
    }  
    /** 
     * 二行制转字符串 
     *  
     * @param b 
     * @return 
     */  
    public static String bytesToHex(byte[] b) {  
        String hs = "";  
        String stmp = "";  
        for (int n = 0; n < b.length; n++) {  
            // Masking with 0xFF stops a negative byte from sign-extending, so -1 becomes "ff" and
            // not "ffffffff". One-digit results get a leading zero so every byte takes two
            // characters; for example, {10, -1} gives "0AFF".
            stmp = (Integer.toHexString(b[n] & 0xFF));  
            if (stmp.length() == 1) {  
                hs = hs + "0" + stmp;  
            } else {
             	hs = hs + stmp;
            }
        }  
        return hs.toUpperCase();  
    }
    
}
