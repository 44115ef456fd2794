/*
 * PDMClient posts this request body to the primordial endpoint for both of its lookups. The action
 * defaults to the EE hex lookup, where externalCode and compressorCode are filled. The set-code
 * lookup switches the action and fills indoorCode instead, leaving that pair null.
 */
package cn.com.garrolix.xrm.pdm;

public class GetEEFileRequest {
    //signature	签名字符串
    private String signature;

    //timeStamp	时间戳,单位为秒
    private String timeStamp;

    //appName	应用客户端名称。
    private String appName;

    //系统组织ID
    private int invOrgId;

    //externalCode	外机名称
    private String externalCode;

    //compressorCode	压缩机名称
    private String compressorCode;

    //acation 	请求的action,默认为 getItemEeHex
    private String acation = ACTION_GET_ITEM_EE_HEX;

    /**
     * Set only for the getSetCode action and null in EE hex requests.
     */
    private String indoorCode;

    /**
     * These are the two values PDMClient puts in acation. The first is also the field's initial
     * value, so a request built without setAcation asks for the EE hex data.
     */
    public static final String ACTION_GET_ITEM_EE_HEX = "getItemEeHex";
    public static final String ACTION_GETSETCODE = "getSetCode";

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getInvOrgId() {
        return invOrgId;
    }

    public void setInvOrgId(int invOrgId) {
        this.invOrgId = invOrgId;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getCompressorCode() {
        return compressorCode;
    }

    public void setCompressorCode(String compressorCode) {
        this.compressorCode = compressorCode;
    }

    public String getAcation() {
        return acation;
    }

    public void setAcation(String acation) {
        this.acation = acation;
    }

    public String getIndoorCode() {
        return indoorCode;
    }

    public void setIndoorCode(String indoorCode) {
        this.indoorCode = indoorCode;
    }
}
