/*
 * Talks to the PDM web service for two lookups that start the same way. A timestamp in whole
 * seconds is taken once, a signature for it is fetched from the encryption endpoint, and both
 * values go into a GetEEFileRequest posted to the primordial endpoint. The EEPROM path turns the
 * returned document id and name into a download URL and opens a stream on it. The set-code path
 * decodes the returned hex text into bytes. A failed status or missing response becomes an
 * IOException carrying the server's message, so callers see one exception type.
 */
package cn.com.garrolix.xrm.pdm;

import android.util.Log;

import cn.com.garrolix.corelib.http.HttpResponse;
import cn.com.garrolix.corelib.http.HttpUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;

import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PDM供应链提供的服务，主要提供从外网获取EEPROM.hex数据流
 */
public class PDMClient {
    private static final String APP_NAME = "CSS";
    /**
     * The encryption endpoint must return 200 for success, while the primordial endpoint must
     * return STATUS_LIST_EE_FILE_OK.
     */
    public static final int STATUS_OK = 200;
    public static final int STATUS_LIST_EE_FILE_OK = 1000;
    /**
     * Sent as invOrgId in every primordial request.
     */
    public static final int INV_ORG_ID_AUX = 1122;
    private static final String TAG = "BLE_PDM";
    private static final Logger LOGGER = LoggerFactory.getLogger(PDMClient.class);
    /***
     * 获取指定外机的EEPROM文件输入流
     * @param externalCode
     * @param compressorCode
     */
    public static InputStream getInputStream(String externalCode,String compressorCode) throws IOException {
        String url = prepareDownloadUrl(externalCode,compressorCode);
        Log.i(TAG, "get ee download url:" + url);
        LOGGER.info(TAG, "EEFILE " + url);
        URL _url = new URL(url);
        URLConnection conn = _url.openConnection();
        conn.connect();
        // The caller owns the returned stream and must close it. The connection is opened on the
        // signed URL built just before.
        return conn.getInputStream();
    }

    /***
     * 获取指定内机的设定码数据流
     * @param indoorCode
     * @throws IOException
     */
    public static InputStream getSetCodeHexStream(String indoorCode) throws IOException {
        String setCode = getSetCode(indoorCode);
        // Strips all whitespace first, e.g. "0A 1B\n" becomes "0A1B", so the decoder sees only
        // digit pairs.
        String replaceAll = setCode.replaceAll("\\s*", "");
        return new ByteArrayInputStream(hexStringToBytes(replaceAll));
    }

    /**
     * Decodes two characters per byte, high digit first, and gives an empty array for null or
     * empty input. For "0a1b" the array has length 2: i=0 reads "0a" into 0x0a, i=1 reads "1b"
     * into 0x1b, and at i=2 index 4 is past the last position, so the filled array is returned.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || "".equals(hexString)) {
            return new byte[0];
        }
        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length() >> 1];
        int index = 0;
        for (int i = 0; i < hexString.length(); i++) {
            if (index > hexString.length() - 1) {
                return byteArray;
            }
            byte highDit = (byte) (Character.digit(hexString.charAt(index), 16) & 0xFF);
            byte lowDit = (byte) (Character.digit(hexString.charAt(index + 1), 16) & 0xFF);
            byteArray[i] = (byte) (highDit << 4 | lowDit);
            index += 2;
        }
        return byteArray;
    }
    /***
     * 获取步骤1的提交参数signature
     * @param timeStamp
     * @throws IOException
     */
    private static String getSingnature(String timeStamp) throws IOException {
        // The same timestamp must be sent again with this signature, so callers take the timestamp
        // once and pass it in.
        GetSignatureRequest req = new GetSignatureRequest(APP_NAME, timeStamp);
        String restfulUrl = "https://pdm.example/pdm/web/pdmconnector/encryption";
        HttpResponse httpResponse = HttpUtils.postForResponse(restfulUrl, req, GetSignatureResponse.class);
        // Success needs both a parsed body and status 200. Otherwise the server's message, if
        // there is one, goes into the IOException.
        if (httpResponse.getData() != null && STATUS_OK == ((GetSignatureResponse) httpResponse.getData()).getStatus()) {
            GetSignatureResponse resp = (GetSignatureResponse) httpResponse.getData();
            return resp.getSignature();
        } else {
            String msg = "";
            if (httpResponse.getData() != null) {
                msg = ((GetSignatureResponse) httpResponse.getData()).getMessage();
            }
            throw new IOException("connect pdm failed! " + msg);
        }
    }

    public static String getSetCode(String indoorCode) throws IOException {
        String timeStamp = getTimestampSecond();
        String singnature = getSingnature(timeStamp);
        GetEEFileRequest getEEFileRequest = new GetEEFileRequest();
        getEEFileRequest.setAppName(APP_NAME);
        getEEFileRequest.setAcation(GetEEFileRequest.ACTION_GETSETCODE);
        getEEFileRequest.setSignature(singnature);
        getEEFileRequest.setTimeStamp(timeStamp);
        getEEFileRequest.setInvOrgId(INV_ORG_ID_AUX);
        getEEFileRequest.setIndoorCode(indoorCode);
        String restfulUrl = "https://pdm.example/pdm/web/pdmconnector/primordial";
        HttpResponse httpResponse = HttpUtils.postForResponse(restfulUrl, getEEFileRequest, GetEEFileResponse.class);
        LOGGER.info(TAG, "getSetCodereq:" + JsonUtils.toJSONString(getEEFileRequest) + "resp:" + JsonUtils.toJSONString(httpResponse));
        // Status 1000 marks success, and the set code is read from the response's data list.
        if (httpResponse.getData() != null
                && ((GetEEFileResponse) httpResponse.getData()).getStatus() == STATUS_LIST_EE_FILE_OK) {
            //成功
            return ((GetEEFileResponse) httpResponse.getData()).getDataList().getSetCode();
        } else {
            String msg = "";
            if (httpResponse.getData() != null) {
                msg = ((GetEEFileResponse) httpResponse.getData()).getMessage();
            }
            throw new IOException("connect pdm failed! " + msg);
        }
    }

    /***
     * 获取步骤2的数据集docId docName
     * @param externalCode 外机code
     * @throws IOException
     */
    private static GetEEFileResponse getEEFile(String signature, String externalCode,
                                               String compressorCode,
                                               String timeStamp) throws IOException {
        GetEEFileRequest getEEFileRequest = new GetEEFileRequest();
        getEEFileRequest.setAppName(APP_NAME);
        getEEFileRequest.setCompressorCode(compressorCode);
        getEEFileRequest.setExternalCode(externalCode);
        getEEFileRequest.setSignature(signature);
        getEEFileRequest.setTimeStamp(timeStamp);
        getEEFileRequest.setInvOrgId(INV_ORG_ID_AUX);
        getEEFileRequest.setAcation(GetEEFileRequest.ACTION_GET_ITEM_EE_HEX);
        String restfulUrl = "https://pdm.example/pdm/web/pdmconnector/primordial";
        HttpResponse httpResponse = HttpUtils.postForResponse(restfulUrl, getEEFileRequest, GetEEFileResponse.class);
        LOGGER.info(TAG, "getItemEeHex req:" + JsonUtils.toJSONString(getEEFileRequest) + "resp:" + JsonUtils.toJSONString(httpResponse));
        // The whole response is returned because prepareDownloadUrl needs both docId and docName
        // from its data list.
        if (httpResponse.getData() != null
                && ((GetEEFileResponse) httpResponse.getData()).getStatus() == STATUS_LIST_EE_FILE_OK) {
            //成功
            return (GetEEFileResponse) httpResponse.getData();
        } else {
            String msg = "";
            if (httpResponse.getData() != null) {
                msg = ((GetEEFileResponse) httpResponse.getData()).getMessage();
            }
            throw new IOException("connect pdm failed! " + msg);
        }
    }

    /***
     * 通过外机码获取EEFILE文件下载地址。
     * @param externalCode
     * @param compressorCode
     */
    private static String prepareDownloadUrl(String externalCode,String compressorCode)throws IOException {
        // The signature and timestamp from step 1 are reused in the step 3 URL, so the download is
        // authorised by that signature.
        String timeStamp = getTimestampSecond();
        //step1
        String signature = getSingnature(timeStamp);
        //step2
        GetEEFileResponse getEEFileResponse = getEEFile(signature, externalCode, compressorCode, timeStamp);
        //step3
        Map<String, String> paramsMap = new LinkedHashMap<>(5);
        paramsMap.put("signature", signature);
        paramsMap.put("timeStamp", timeStamp);
        paramsMap.put("appName", APP_NAME);
        paramsMap.put("docID", getEEFileResponse.getDataList().getDocId());
        paramsMap.put("docName", getEEFileResponse.getDataList().getDocName());
        List<String> params = new ArrayList<>(5);
        Set<Map.Entry<String, String>> entries = paramsMap.entrySet();
        for (Map.Entry<String, String> kvPair : entries) {
            params.add(kvPair.getKey() + "=" + URLEncoder.encode(kvPair.getValue(), "utf-8"));
        }
        StringBuilder sb = new StringBuilder();
        for (String param : params) {
            sb.append(param).append("&");
        }
        String paramString = sb.toString();
        // Drops the trailing '&' left by the loop, e.g. "a=1&b=2&" becomes "a=1&b=2". The map
        // always holds five entries, so the string is never empty here.
        paramString = paramString.substring(0, paramString.length() - 1);
        return "https://pdm.example/pdm/cpcservlet/FileDownLoad?" + paramString;
    }


    /***
     * 毫秒转成秒(十进制)
     */
    private static String getTimestampSecond() {
        // Cuts the last three digits off the millisecond count to give whole seconds, e.g.
        // 12345678 ms becomes "12345".
        String timestamp = System.currentTimeMillis() + "";
        return timestamp.substring(0, timestamp.length() - 3);
    }
}
