package cn.ld.db.security;

import ai.utils.ServiceInfoConfig;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-in for the single-sign-on issuer's helper: AES/ECB with the key of the setting
 * "sso.aes.key", only the members this program calls.
 */
public class AESUtils {

	public static byte[] parseHexStr2Byte(String hexStr) {
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	public static String aesEcbDecode(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
				ServiceInfoConfig.get("sso.aes.key").getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
