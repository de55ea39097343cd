/*
 * Checks an RSA signature by decoding the base64url X.509 public key, hashing the UTF-8 bytes of
 * the text with SHA-256 and verifying the decoded signature against that hash.
 */
package antu.tools;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * 签名验证
 */
public class EncryptUtil {
	/**
	 * RSA(SHA256withRSA)验签
	 * @param data 原文
	 * @param sign 签名,base64url
	 * @param publicKey X.509公钥,base64url
	 */
	public static boolean validSign(String data, String sign, String publicKey) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(key);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		// A signature that does not match returns false. Malformed base64 or key bytes throw
		// instead of returning false.
		return signature.verify(Base64.getUrlDecoder().decode(sign));
	}
}
