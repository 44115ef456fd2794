/*
 * Process-wide holder for the same seven configuration values as FaceConstantModel, reached
 * through a lazily created singleton. Values are set one by one through plain setters and start as
 * null. FaceConstant reads them only once, when that class initializes, so they must be set before
 * that point.
 */
package cn.com.garrolix.xrm.face;

public class FaceConstantModel2 {
    private String API_KEY1;
    private String SECRET_KEY1;
    private String API_KEY2;
    private String SECRET_KEY2;
    private String URL_GetBizToken;
    private String URL_Verify;
    private String security_level;
    /**
     * Created on the first getInstance call and never reset or replaced afterwards.
     */
    private static FaceConstantModel2 mInstance = null;

    /**
     * Synchronized so concurrent first calls create exactly one instance. The setters are not
     * synchronized, so values written on one thread have no ordering guarantee for readers on
     * another.
     */
    public static synchronized FaceConstantModel2 getInstance() {
        if (mInstance == null) {
            mInstance = new FaceConstantModel2();
        }
        return mInstance;
    }

    public String getAPI_KEY1() {
        return API_KEY1;
    }

    public void setAPI_KEY1(String API_KEY1) {
        this.API_KEY1 = API_KEY1;
    }

    public String getSECRET_KEY1() {
        return SECRET_KEY1;
    }

    public void setSECRET_KEY1(String SECRET_KEY1) {
        this.SECRET_KEY1 = SECRET_KEY1;
    }

    public String getAPI_KEY2() {
        return API_KEY2;
    }

    public void setAPI_KEY2(String API_KEY2) {
        this.API_KEY2 = API_KEY2;
    }

    public String getSECRET_KEY2() {
        return SECRET_KEY2;
    }

    public void setSECRET_KEY2(String SECRET_KEY2) {
        this.SECRET_KEY2 = SECRET_KEY2;
    }

    public String getURL_GetBizToken() {
        return URL_GetBizToken;
    }

    public void setURL_GetBizToken(String URL_GetBizToken) {
        this.URL_GetBizToken = URL_GetBizToken;
    }

    public String getURL_Verify() {
        return URL_Verify;
    }

    public void setURL_Verify(String URL_Verify) {
        this.URL_Verify = URL_Verify;
    }

    public String getSecurity_level() {
        return security_level;
    }

    public void setSecurity_level(String security_level) {
        this.security_level = security_level;
    }
}
