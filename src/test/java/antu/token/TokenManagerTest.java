/*
 * Checks the token manager's verdict on signed tokens and the licence check. `token` builds a
 * dot-separated token of base64url header, payload and RSA signature, signed with KEY, and the
 * manager looks up its public key by the header's keyId. Each assertion changes one part
 * (signature, key id, expiry, level annotation, a Redis entry) and reads the message `checkToken`
 * returns, where an empty string means accepted. The licence test calls `checkRight` first on a
 * port with no server, then with the licence stub listening there.
 */
package antu.token;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import antu.Application;
import antu.Stubs;
import antu.redis.RedisClient;
import antu.runtime.ParmsHandler;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

public class TokenManagerTest {
	/**
	 * Base64url PKCS#8 RSA private key used only to sign test tokens; the application must know
	 * the matching public key under keyId "k1".
	 */
	static final String KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgMFDvAWNARdI85_PS9uY2xYH_cJGPcuW46BpfkJ1KoUzBik8ll8OxZNzHqgp1BV5z_ej7ttkXJNNBjjKV0gyxZmSJWV6P95TlsuQDPeyf2m8Evbn2uBoaS7fvcidA5lP16DaSRey8yXGG2qiouczvdL9SNp8pioLo65HdJrP8txrbhShoUZCzYJOTJGcNDPs39JWijQQhFI5-T6Yh_mMJvrynkvpWurE-SchM_HvpCBlJy8KRKhQI-m8u_-ohziwlcylBPtp8ZDOSfktOtzrzHKTYXVt6bv-fU2xUmOkGcAiLCsE7CfrXh6bHzpHGL-RAXoklOjeI9uekwHP9ckss4mcCXE-uPqKT7k6ifPwnOFAKZ0XiwKAxF7otfTKEhHEtCVVt0eioWUOgZCe4JWec0OO5zKIqWC6QBINrLztxrGXXwiouM8KiY5TgM7nwQRlxcEBwNH7PUljxrCsdO14Lkc3jkv3XIzmzUmKwKhq01FcijDcWTi8UPUxqRv2UabzGdoVv8NHu1l6jSPmUjzZTsCNJ83ERNNWGwj_FRmx7rqudHlRhGE9HNZqtbwZt29KNCDvvw8O0LDRMUjCEGpuHW5Q4l0_wvhVwAbQdlDm2QEnp_Dag9l14FEKArjkJX12YV_SOfda8kKRxAsRVV51Cm6kI_l9nNeflvH9ODAOykvFnGOPZd0ZeY45oEGWnDL-IZW4bxyLwN0TuOTKOOgdrBDlshEkaFV07DWaqSwzd6UGz2veclL82BVm7plmQcaGPu46HZ2n2qRaOpEXODSEjIja7EVE3quRoRn9Aja";

	@BeforeAll
	static void start() throws Exception {
		Stubs.atp();
		// Token destruction on makes `checkToken` refuse a token stored in Redis, checked at the
		// end of the first test.
		SpringApplication.run(Application.class, "--server.port=0", "--system.tokenDestruction=true");
	}

	static String b64(byte[] bytes) {
		return Base64.getUrlEncoder().encodeToString(bytes);
	}

	public static String token(String status, String keyId, String exp) throws Exception {
		// Header carries status and keyId, payload carries exp and loginCode; the signature covers
		// "header.payload" as written here.
		String data = b64(("{\"status\":\"" + status + "\",\"keyId\":\"" + keyId + "\"}").getBytes(UTF_8)) + "." + b64(("{\"exp\":\"" + exp + "\",\"loginCode\":\"u1\"}").getBytes(UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(KEY))));
		signature.update(data.getBytes(UTF_8));
		return data + "." + b64(signature.sign());
	}

	@TokenAuth(TokenLevel.sysUser)
	void sysOnly() {
	}

	/**
	 * Carries both annotations; the check below shows the no-token marker wins.
	 */
	@NoRequireToken
	@TokenAuth(TokenLevel.sysUser)
	void open() {
	}

	/**
	 * The level sits on the class, so it applies to methods that have none of their own.
	 */
	@TokenAuth(TokenLevel.sysUser)
	static class SysOnlyType {
		void plain() {
		}
	}

	@NoRequireToken
	static class OpenType {
		void plain() {
		}
	}

	@Test
	void checkTokenVerifiesSignKeyExpiryLevelAndDestruction() throws Exception {
		TokenManager tm = TokenManager.getInstance();
		Method sysOnly = getClass().getDeclaredMethod("sysOnly"), open = getClass().getDeclaredMethod("open");
		String good = token("1", "k1", "2999-01-01 00:00:00");
		// A null method means no level is required, so a valid signature, key and future expiry
		// are enough.
		assertEquals("", tm.checkToken(good, null));
		assertEquals("u1", tm.getPlayload(good).get("loginCode"));
		// Status "1" and "0" encode to headers of equal length, so the same dot index cuts both
		// tokens; the result keeps good's data with the other token's signature.
		String forged = good.substring(0, good.lastIndexOf('.') + 1) + token("0", "k1", "2999-01-01 00:00:00").substring(good.lastIndexOf('.') + 1);
		assertTrue(tm.checkToken(forged, null).startsWith("非法的token!使用公钥:"));
		assertEquals("非法的token,无法匹配密钥", tm.checkToken(token("1", "nokey", "2999-01-01 00:00:00"), null));
		assertEquals("token已过期!过期时间:2000-01-01 00:00:00", tm.checkToken(token("1", "k1", "2000-01-01 00:00:00"), null));
		// Status "1" counts as the authenticated-user level, below the system level the method
		// asks for.
		assertEquals("权限不足.该接口要求[系统管理权限].但携带的token是[认证用户权限]", tm.checkToken(good, sysOnly));
		assertEquals("", tm.checkToken(good, open));
		assertEquals("权限不足.该接口要求[系统管理权限].但携带的token是[认证用户权限]", tm.checkToken(good, SysOnlyType.class.getDeclaredMethod("plain")));
		// A class-level no-token marker lets a status "2" token through without a level check.
		assertEquals("", tm.checkToken(token("2", "k1", "2999-01-01 00:00:00"), OpenType.class.getDeclaredMethod("plain")));
		// A different expiry second makes this token unique, so storing it as a Redis key marks
		// only this one as destroyed.
		String stored = token("0", "k1", "2999-01-01 00:00:01");
		RedisClient.set(stored, "1");
		try {
			assertEquals("token已过期!手动销毁!", tm.checkToken(stored, null));
		} finally {
			RedisClient.del(stored);
		}
	}

	@Test
	void licenceRefusalAndUnreachableServerFailTheCheck() throws Exception {
		int port = Stubs.freePort();
		String server = "http://127.0.0.1:" + port;
		// Nothing listens on the free port, so the failure names the server that could not be
		// reached.
		Exception refused = assertThrows(Exception.class, () -> ParmsHandler.checkRight("app-t", server));
		assertTrue(refused.getMessage().startsWith("产品[app-t]许可验证失败!请检查授权服务" + server), refused.getMessage());
		Stubs.start("LicenceServer", port);
		refused = assertThrows(Exception.class, () -> ParmsHandler.checkRight("app-t", server));
		// Once the licence stub answers on that port, the failure changes to the product not being
		// licensed.
		assertEquals("产品[app-t]许可验证失败!产品[app-t]未获授权", refused.getMessage());
	}
}
