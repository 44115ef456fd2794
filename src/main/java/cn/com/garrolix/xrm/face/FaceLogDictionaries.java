/*
 * Translates a face-verification result code and message pair into Chinese text. ToastDictionaries
 * returns wording meant for the user, and LogDictionaries returns a longer explanation for logs.
 * Both check the same nine pairs with independent ifs and no else. Because each pair is distinct,
 * at most one branch matches, and any unmatched pair yields an empty string. The code is trimmed
 * but the message is compared exactly and case-sensitively. A null code always throws
 * NullPointerException, and a null message throws only when the code is 2000, 3000 or 4100.
 */
package cn.com.garrolix.xrm.face;

import android.content.Context;

public class FaceLogDictionaries {

    private Context mContext;

    public FaceLogDictionaries(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Example: ("3000 ", "NO_FACE_FOUND") matches after trimming and returns the retry-or-report
     * prompt. ("3000", "no_face_found") returns "". Four pairs share that same "not the same
     * person, retry" prompt.
     */
    public String ToastDictionaries(String code, String msg){
        String toastMess = "";
        if(code.trim().equals("2000") && msg.equals("PASS_LIVING_NOT_THE_SAME")){
            toastMess = "人脸识别结果不是本人，请重试\n如多次尝试失败，请上报网点上报中心处理";
        }
        if(code.trim().equals("3000") && msg.equals("NO_ID_CARD_NUMBER")){
            toastMess = "人脸识别结果不是本人，请重试\n如多次尝试失败，请上报网点上报中心处理";
        }
        if(code.trim().equals("3000") && msg.equals("NO_FACE_FOUND")){
            toastMess = "人脸识别结果不是本人，请重试\n如多次尝试失败，请上报网点上报中心处理";
        }
        if(code.trim().equals("3000") && msg.equals("NO_ID_PHOTO")){
            toastMess = "人脸识别结果不是本人，请重试\n如多次尝试失败，请上报网点上报中心处理";
        }
        // DATA_SOURCE_ERROR and ID_NUMBER_NAME_NOT_MATCH both tell the user to have the name and
        // ID number checked rather than to retry.
        if(code.trim().equals("3000") && msg.equals("DATA_SOURCE_ERROR")){
            toastMess = "姓名与身份证号码异常，请联系网点进行信息核实";
        }
        if(code.trim().equals("4100") && msg.equals("FAIL_LIVING_FACE_ATTACK")){
            toastMess = "人脸识别结果不是本人，请重试";
        }
        // The only pair that points the user to the camera or another phone.
        if(code.trim().equals("4100") && msg.equals("VIDEO_LACK_FRAMES")){
            toastMess = "摄像头异常，请检查摄像头或换一台手机重试";
        }
        if(code.trim().equals("3000") && msg.equals("ID_NUMBER_NAME_NOT_MATCH")){
            toastMess = "姓名与身份证号码异常，请联系网点进行信息核实";
        }
        if(code.trim().equals("3000") && msg.equals("PHOTO_FORMAT_ERROR")){
            toastMess = "认证失败，请重试\n如多次尝试失败，请上报网点上报中心处理";
        }


        return  toastMess;
    }


    /**
     * Same pairs as ToastDictionaries, with the second argument compared exactly.
     * NO_ID_CARD_NUMBER, NO_FACE_FOUND, NO_ID_PHOTO and PHOTO_FORMAT_ERROR all map to one shared
     * "reference data error" explanation.
     */
    public String LogDictionaries(String code, String meanings){
        String logMean = "";
        if(code.trim().equals("2000") && meanings.equals("PASS_LIVING_NOT_THE_SAME")){
            logMean = "通过了活体检测，但是经过验证，待比对照片与其他照片中的至少一张，不是同一个人";
        }
        if(code.trim().equals("3000") && meanings.equals("NO_ID_CARD_NUMBER")){
            logMean = "参考数据错误，可能原因：无此身份证号、照片格式错误、照片中找不到人脸等可能";
        }
        if(code.trim().equals("3000") && meanings.equals("NO_FACE_FOUND")){
            logMean = "参考数据错误，可能原因：无此身份证号、照片格式错误、照片中找不到人脸等可能";
        }
        if(code.trim().equals("3000") && meanings.equals("NO_ID_PHOTO")){
            logMean = "参考数据错误，可能原因：无此身份证号、照片格式错误、照片中找不到人脸等可能";
        }
        if(code.trim().equals("3000") && meanings.equals("DATA_SOURCE_ERROR")){
            logMean = "参考数据出现错误";
        }
        if(code.trim().equals("4100") && meanings.equals("FAIL_LIVING_FACE_ATTACK")){
            logMean = "未经过活体判断，可能的原因：是假脸攻击";
        }
        if(code.trim().equals("4100") && meanings.equals("VIDEO_LACK_FRAMES")){
            logMean = "获取到的活体数据故障，请换一台手机重试";
        }
        if(code.trim().equals("3000") && meanings.equals("ID_NUMBER_NAME_NOT_MATCH")){
            logMean =  "证件号码和姓名不匹配";
        }
        if(code.trim().equals("3000") && meanings.equals("PHOTO_FORMAT_ERROR")){
            logMean = "参考数据错误，可能原因：无此身份证号、照片格式错误、照片中找不到人脸等可能";
        }


        return  logMean;
    }

}
