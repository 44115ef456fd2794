/*
 * Builds a signature by computing HMAC-SHA1 over a query-style text that includes a random number,
 * then Base64-encoding the digest followed by that same text, so the receiver can read the
 * parameters back out and check them.
 */
package cn.com.garrolix.corelib.help;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 人脸识别接口签名（hmac_sha1）：
 * raw = "a=apiKey&amp;b=过期时间&amp;c=当前时间&amp;d=随机数"，sign = Base64(HmacSHA1(secretKey, raw) + raw)
 */
public class GenerateSign {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String appSign(String apiKey, String secretKey, long currentTime, long expireTime) {
        try {
            int rdm = Math.abs(RANDOM.nextInt());
            // Note the argument order: expireTime goes under b and currentTime under c. Example:
            // apiKey k, expireTime 200, currentTime 100 and random number 7 give
            // a=k&b=200&c=100&d=7.
            String raw = "a=" + apiKey + "&b=" + expireTime + "&c=" + currentTime + "&d=" + rdm;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(UTF8), "HmacSHA1"));
            byte[] digest = mac.doFinal(raw.getBytes(UTF8));
            byte[] rawBytes = raw.getBytes(UTF8);
            // A SHA-1 HMAC is 20 bytes, so the 19-byte example text yields 39 bytes before Base64.
            byte[] signBytes = new byte[digest.length + rawBytes.length];
            System.arraycopy(digest, 0, signBytes, 0, digest.length);
            System.arraycopy(rawBytes, 0, signBytes, digest.length, rawBytes.length);
            return Base64.encodeToString(signBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // Checked crypto exceptions are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
