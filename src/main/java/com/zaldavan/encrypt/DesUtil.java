package com.zaldavan.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密和解密
 */
public class DesUtil {

	/**
	 * Encrypts or decrypts in with DES, block by block (8 bytes each, no padding), into out.
	 *
	 * @param in 输入，长度为8的倍数
	 * @param out 输出，长度不小于in
	 * @param key 8字节的密钥
	 * @param encrypt true加密，false解密
	 */
	public void DES(byte[] in, byte[] out, byte[] key, boolean encrypt) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
			cipher.doFinal(in, 0, in.length, out, 0);
		} catch (Exception e) {
			throw new IllegalArgumentException("DES failed: " + e, e);
		}
	}
}
