/*
 * Builds time-limited signatures for two face-verification key pairs. The endpoint URLs, both key
 * pairs and the security level are copied from the FaceConstantModel2 singleton into static finals
 * when this class is first initialized. The singleton must therefore be filled before any member
 * here is touched, and later changes to it are never seen. Each sign method computes a validity
 * window in Unix seconds and passes it, with one key pair, to GenerateSign.appSign.
 */
package cn.com.garrolix.xrm.face;

import cn.com.garrolix.corelib.help.GenerateSign;

public class FaceConstant {

    public static final String SIGN_VERSION = "hmac_sha1";

    public static final String GET_BIZTOKEN_URL = FaceConstantModel2.getInstance().getURL_GetBizToken();
    public static final String VERIFY_URL = FaceConstantModel2.getInstance().getURL_Verify();


    public static final String WUYUAN_API_KEY = FaceConstantModel2.getInstance().getAPI_KEY2();
    public static final String WUYUAN_SECRET = FaceConstantModel2.getInstance().getSECRET_KEY2();

    public static final String YOUYUAN_API_KEY = FaceConstantModel2.getInstance().getAPI_KEY1();
    public static final String YOUYUAN_SECRET = FaceConstantModel2.getInstance().getSECRET_KEY1();
    public static final String SECURITY_LEVEL = FaceConstantModel2.getInstance().getSecurity_level();


    /**
     * 有源区
     * 根据密钥 & 过期时间戳生成签名
     * @return app_sign签名
     */
    public static String youyuansign() {
        // The window starts one hour in the past and ends two hours ahead. For example, at now =
        // 1,700,000,000,000 ms the start is 1,699,996,400 s and the end is 1,700,007,200 s. The
        // two clock reads may differ by a few milliseconds.
        long current_time = System.currentTimeMillis() - 3600 * 1000;
        long current_end_time = System.currentTimeMillis() + 3600 * 2 * 1000;
        long current_unixTime = current_time / 1000;
        long current_end_unixTime = current_end_time / 1000;
        return GenerateSign.appSign(YOUYUAN_API_KEY, YOUYUAN_SECRET, current_unixTime, current_end_unixTime);
    }

    /**
     * 无源区
     * 根据密钥 & 过期时间戳生成签名
     * @return app_sign签名
     */
    public static String wuyuansign() {
        long current_time = System.currentTimeMillis() - 3600 * 1000;
        // Same start as youyuansign, but the end is 100 hours ahead. The int product 3600 * 100 *
        // 1000 = 360,000,000 fits before it is widened and added to the long.
        long current_end_time = System.currentTimeMillis() + 3600 * 100 * 1000;
        long current_unixTime = current_time / 1000;
        long current_end_unixTime = current_end_time / 1000;
        return GenerateSign.appSign(WUYUAN_API_KEY, WUYUAN_SECRET, current_unixTime, current_end_unixTime);
    }

}
