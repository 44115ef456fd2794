/*
 * Runs a liveness face check against the user's stored portrait and reports back to the caller
 * with RESULT_OK and an "issucess" string extra: "1" when verification passes, otherwise "0".
 * onCreate loads the portrait, and control then moves through requestCameraPerm,
 * requestWriteExternalPerm, beginDetect, getBizToken, the SDK's preDetect, onPreFinish,
 * startDetect, onDetectFinish and finally verify. The steps share resultIntent, faceLogModel, sign
 * and type. Each server reply is recorded into faceLogModel and posted with
 * addFaceAuthenticationLog. isback stays true until verify starts, so returning to the screen
 * before that point closes it.
 */
package cn.com.garrolix.xrm.face;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import cn.com.garrolix.corelib.help.HttpRequestCallBack;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.TokenCheckActivity;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.HttpRequestManager;
import cn.com.garrolix.xrm.util.PermissionUtil;

import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import java.util.Date;
import java.util.UUID;

import org.jdeferred.DoneCallback;
import org.json.JSONObject;

// 调用DetectCallback回调
public class FaceActivity extends TokenCheckActivity implements DetectCallback, PreCallback {

    public static final String FACE = "face";

    private MegLiveManager megLiveManager;

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;
    /**
     * This is the "issucess" value used on the early failure paths; verify writes the literals "1"
     * and "0" itself.
     */
    public static final String SCAN_FACE_ERROR = "0";
    /**
     * Set in onCreate, so it refers to the most recently created instance.
     */
    public static FaceActivity instance;

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceActivity.class);

    private String name = "";
    private String idnumber = "";
    /**
     * Cleared by verify. While it is still true, onRestart closes the activity.
     */
    private boolean isback = true;
    private static final String FACE_TAG = "face";
    /**
     * Chosen in onCreate from type, then sent with both the biz-token request and the verify
     * request and copied into the log.
     */
    private String sign = "";
    /**
     * The only assignment is FMP_WY in onCreate, so beginDetect takes the still-liveness path that
     * compares against the stored portrait.
     */
    private int type;
    /**
     * ACTION_YY and ACTION_WY are also the log's result values, 1 for success and 2 for failure,
     * and ACTION_WY is the log type that verify sends.
     */
    private static final int ACTION_YY = 1;
    private static final int ACTION_WY = 2;
    private static final int FMP_YY = 3;
    private static final int FMP_WY = 4;
    private static final String TAG = "FaceActivity";
    /**
     * The SDK error codes checked in onPreFinish and onDetectFinish; verify compares the server's
     * result_code with the string "1000" instead.
     */
    public static final int FACE_RESULT_SUCCESS = 1000;
    public static final int FACE_RESULT_USER_CANCEL = 6000;
    public static final int FACE_RESULT_TIMEOUT = 9000;
    /**
     * Base64 text of the stored portrait; beginDetect decodes it into bytes for the FMP_WY
     * comparison.
     */
    private String imageRef;
    private RemoteUserModel remoteUser;
    /**
     * One intent is reused by every exit path: each one sets "issucess" and calls setResult before
     * finishing.
     */
    private Intent resultIntent;
    private ProgressDialog mProgressDialog;
    private AlertDialog.Builder normalDialog;
    private FaceLogModel faceLogModel;
    private FaceLogDictionaries faceLogDictionaries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout failure goes to processException, but onCreate carries on regardless.
        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
        Date date = new Date(System.currentTimeMillis());
        faceLogModel = new FaceLogModel();
        faceLogDictionaries = new FaceLogDictionaries(FaceActivity.this);
        instance = this;
        // permitAll lifts the thread policy's disk and network checks for this thread, so blocking
        // I/O on the UI thread is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        normalDialog = new AlertDialog.Builder(FaceActivity.this);
        type = FMP_WY;
        Intent intent = getIntent();
        resultIntent = new Intent();
        try {
            // finish() only schedules the close, so after a missing portrait or an exception
            // onCreate still runs on to requestCameraPerm. That is why beginDetect checks imageRef
            // for null again.
            remoteUser = UserManager.getInstance(FaceActivity.this).faceUserImage();
            imageRef = remoteUser.getUserImage();
            if (imageRef == null) {
                resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                FaceActivity.this.setResult(RESULT_OK, resultIntent);
                FaceActivity.this.finish();
            }
        } catch (Exception ex) {
            resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
            FaceActivity.this.setResult(RESULT_OK, resultIntent);
            FaceActivity.this.finish();
            ex.printStackTrace();
        }
        // name and idnumber from the intent are used only by the FMP_YY branch.
        if (type == FMP_YY) {
            name = intent.getStringExtra("name");
            idnumber = intent.getStringExtra("idnumber");
            sign = FaceConstant.youyuansign();
        } else if (type == FMP_WY) {
            sign = FaceConstant.wuyuansign();
        }
        // The start time and log type recorded here stay on faceLogModel for every later log post.
        faceLogModel.setNew_data(date.toString());
        faceLogModel.setNew_type(ACTION_WY);
        requestCameraPerm();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.face_layout;
    }

    @Override
    protected void initViews() {
        megLiveManager = MegLiveManager.getInstance();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
    }

    /**
     * 请求摄像头权限
     */
    private void requestCameraPerm() {
        // Below Android M, permissions are granted at install time, so detection starts at once.
        // Otherwise camera is requested first, then storage, and each answer comes back through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.requestPermissions(this, R.string.permission_face_camera, new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                requestWriteExternalPerm();
            }
        } else {
            beginDetect(type);
        }
    }
    /**
     * 请求存储写入权限
     */
    private void requestWriteExternalPerm() {
        // Reached only after camera access is held or granted; with storage granted as well,
        // detection begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.requestPermissions(this, R.string.permission_face_storeage, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
            } else {
                beginDetect(type);
            }
        } else {
            beginDetect(type);
        }
    }
    /**
     * 预检测
     */
    public void beginDetect(int type) {
        // "meglive" is interactive liveness and "still" is silent liveness. Comparison type 1
        // checks against the identity details entered, and 0 compares with the supplied image.
        if (type == ACTION_YY) {
            //用户输入信息
            getBizToken("meglive", 1, name, idnumber, "", null);
        } else if (type == ACTION_WY) {
            //数据库的一组证件照
            getBizToken("meglive", 0, "", "", UUID.randomUUID().toString(), imageRef.getBytes());
        } else if (type == FMP_YY) {
            getBizToken("still", 1, "", "", "", null);

        } else if (type == FMP_WY) {
            // With no portrait there is nothing to compare, so the caller gets the error result
            // without any request being made.
            if (imageRef == null) {
                //没有人像，返回false
                resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                FaceActivity.this.setResult(RESULT_OK, resultIntent);
                FaceActivity.this.finish();
            } else {
                // A fresh random UUID is used for every attempt, and the portrait is sent as
                // decoded bytes.
                getBizToken("still", 0, "", "", UUID.randomUUID().toString(), Base64.decode(imageRef, Base64.DEFAULT));
            }
        }
    }

    /**
     * 获取biz_token
     *
     * @param livenessType          liveness_type == meglive 交互式活体检测 liveness_type == still 静默活体检测
     * @param comparisonType        1 用户库1:1 0对比只和数据中一组照片比较
     * @param idcardName            身份证姓名
     * @param idcardNum             身份证号码
     * @param uuid                  用户Uuid
     * @param compareImg            数据库中的照片
     */
    private void getBizToken(String livenessType, final int comparisonType, final String idcardName, final String idcardNum, final String uuid, final byte[] compareImg) {
        LOGGER.info(FACE_TAG, "getBizToken " +
                "op:" + "getBizToken" +
                ";" + "livenessType:" + livenessType +
                ";" + "comparisonType:" + comparisonType +
                ";" + "idcardName:" + idcardName +
                ";" + "idcardNum:" + idcardNum +
                ";" + "uuid:" + uuid);
        // Dismissed on request failure or in the SDK's onPreFinish callback.
        mProgressDialog.setMessage("正在打开人脸识别界面，请稍等");
        mProgressDialog.show();
        HttpRequestManager httpRequest = HttpRequestManager.getInstance();
        httpRequest.getBizToken(this, FaceConstant.GET_BIZTOKEN_URL, sign, FaceConstant.SIGN_VERSION, livenessType, comparisonType, idcardName, idcardNum, uuid, compareImg, FaceConstant.SECURITY_LEVEL, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String responseResult) {
                LOGGER.info(FACE_TAG, "getBizTokenSuccess " + responseResult);
                try {
                    // optString returns an empty string when a key is missing. Malformed JSON
                    // throws into the catch below, which closes with the error result.
                    JSONObject jsonObject = new JSONObject(responseResult);
                    String bizToken = jsonObject.optString("biz_token");
                    faceLogModel.setNew_requestid(jsonObject.optString("request_id"));
                    faceLogModel.setNew_result(ACTION_YY);
                    faceLogModel.setNew_function("getbiztoken");
                    // Joining the byte array into a string writes its type and hash, not its
                    // content, so the image itself never enters the log.
                    faceLogModel.setNew_inputparam("sign:" + sign +
                            "sign_version:" + FaceConstant.SIGN_VERSION +
                            "liveness_type:" + livenessType +
                            "comparison_type:" + comparisonType +
                            "idcard_name" + idcardName +
                            "idcard_number" + idcardNum +
                            "uuid:" + uuid +
                            "image_ref1:" + compareImg);
                    // The token step is logged before preDetect, so it is recorded even if later
                    // steps fail.
                    UserManager.getInstance(FaceActivity.this).addFaceAuthenticationLog(faceLogModel);

                    // Once FaceIdUtil supplies the local model path, preDetect starts, and its
                    // outcome returns through onPreStart and onPreFinish because this activity is
                    // passed as the PreCallback.
                    FaceIdUtil.GetFaceIdModelPath(FaceActivity.this, new DoneCallback<String>() {
                        @Override
                        public void onDone(String localPath) {
                            try {
                                megLiveManager.preDetect(FaceActivity.this, bizToken, null,
                                        "https://api.megvii.com", localPath, FaceActivity.this);
                            } catch (Exception e) {
                                LOGGER.info(FACE_TAG, "preDetect Error " + e.getMessage());
                                progressDialogDismiss();
                                resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                                FaceActivity.this.setResult(RESULT_OK, resultIntent);
                                FaceActivity.this.finish();
                            }
                        }
                    });
                } catch (Exception ex) {
                    LOGGER.error(FACE_TAG, "biztoken exerror:" + ex.getMessage());
                    progressDialogDismiss();
                    resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                    FaceActivity.this.setResult(RESULT_OK, resultIntent);
                    FaceActivity.this.finish();
                }

            }

            @Override
            public void onFailure(int error, byte[] errorResponse) {
                progressDialogDismiss();
                String response = new String(errorResponse);
                try {
                    LOGGER.info(FACE_TAG, "getBizTokenFailed " + response);
                    JSONObject json = new JSONObject(response);
                    faceLogModel.setNew_requestid(json.optString("request_id"));
                    // Failure result 2, with the transport error number stored as text.
                    faceLogModel.setNew_result(ACTION_WY);
                    faceLogModel.setNew_function("getbiztoken");
                    faceLogModel.setNew_errorcode(error + "");
                    faceLogModel.setNew_errormsg(json.optString("error"));
                    faceLogModel.setNew_inputparam("sign:" + sign +
                            "sign_version:" + FaceConstant.SIGN_VERSION +
                            "liveness_type:" + livenessType +
                            "comparison_type:" + comparisonType +
                            "idcard_name" + idcardName +
                            "idcard_number" + idcardNum +
                            "uuid:" + uuid +
                            "image_ref1:" + compareImg);
                    UserManager.getInstance(FaceActivity.this).addFaceAuthenticationLog(faceLogModel);
                    resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                    FaceActivity.this.setResult(RESULT_OK, resultIntent);
                    FaceActivity.this.finish();
                } catch (Exception ex) {
                    resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                    FaceActivity.this.setResult(RESULT_OK, resultIntent);
                    ex.printStackTrace();
                    FaceActivity.this.finish();
                }
            }
        });
    }
    /**
     * 人脸识别结果回调
     */
    @Override
    public void onDetectFinish(String token, int errorCode, String errorMessage, String data) {
        // 1000 passes the SDK token and data on to verify, which ends the activity. 6000 (cancel)
        // and 9000 (timeout) only set the error result here.
        LOGGER.info(FACE_TAG, "onDetectFinish errorCode:" + errorCode + "; errorMessage:" + errorMessage);
        if (errorCode == FACE_RESULT_SUCCESS) {
            // The SDK data string is turned into bytes with the platform default charset.
            verify(token, data.getBytes());
        }
        if (errorCode == FACE_RESULT_USER_CANCEL) {
            resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
            FaceActivity.this.setResult(RESULT_OK, resultIntent);
        }
        if (errorCode == FACE_RESULT_TIMEOUT) {
            resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
            FaceActivity.this.setResult(RESULT_OK, resultIntent);
        }
    }
    /**
     * 预检测开始回调，可以在这里显示进度框，缓冲框等
     */
    @Override
    public void onPreStart() {
        LOGGER.info(FACE_TAG, "onPreStart");
        // progressDialogShow posts to the UI thread, so it works on whichever thread the SDK calls
        // back from.
        progressDialogShow();
    }
    /**
     * 预检测结束回调，可以在这里关闭进度框
     */
    @Override
    public void onPreFinish(String token, int errorCode, String errorMessage) {
        LOGGER.info(FACE_TAG, "onPreFinish errorCode:" + errorCode + "; errorMessage:" + errorMessage);
        progressDialogDismiss();
        // This activity is passed as the DetectCallback, so the detection outcome arrives in
        // onDetectFinish.
        if (errorCode == FACE_RESULT_SUCCESS) {
            megLiveManager.startDetect(this);
        } else {
            // 预检测结果为失败  errorMessage 就是失败原因
            LOGGER.info(FACE_TAG,
                    "prefinish error:" + errorCode + errorMessage
            );
            resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
            FaceActivity.this.setResult(RESULT_OK, resultIntent);
            FaceActivity.this.finish();
        }
    }
    /**
     * 用得到的data与token去服务器获取要比对的结果
     */
    public void verify(String token, final byte[] data) {
        if (data != null) {
            LOGGER.info(FACE_TAG, "verify token=" + token + "; datalen:" + data.length + "; sign:" + sign + "; type:" + type);
        } else {
            LOGGER.info(FACE_TAG, "verify token=" + token + "; datalen:null; sign:" + sign + "; type:" + type);
        }
        // From this point onRestart no longer closes the screen while the server comparison runs.
        isback = false;
        HttpRequestManager httpRequest = HttpRequestManager.getInstance();
        // Passes the log type that onCreate set on faceLogModel.
        httpRequest.verify(FaceActivity.this, FaceConstant.VERIFY_URL, faceLogModel.getNew_type(), sign, FaceConstant.SIGN_VERSION, token, data, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String responseResult) {
                LOGGER.info(FACE_TAG, "verifySuccess " + responseResult);
                try {
                    JSONObject result = new JSONObject(responseResult);
                    faceLogModel.setNew_requestid(result.optString("request_id"));
                    faceLogModel.setNew_function("verify");
                    faceLogModel.setNew_inputparam("sign:" + sign +
                            "sign_version:" + FaceConstant.SIGN_VERSION +
                            "biz_token" + token +
                            "meglive_data" + data
                    );
                    String resultCode = result.optString("result_code");
                    // getJSONObject throws when "images" is missing, so a reply without it is
                    // reported as "0" by the catch below, even if result_code is "1000".
                    JSONObject image = result.getJSONObject("images");
                    FaceImageModel faceImageModel = new FaceImageModel();
                    faceImageModel.setImage(image.optString("image_best"));
                    // Only result_code "1000" counts as a match. The best image is uploaded only
                    // when type is FMP_YY.
                    if (resultCode.equals("1000")) {
                        if (type == FMP_YY) {
                            UserManager.getInstance(FaceActivity.this).faceImageSync(faceImageModel);
                        }
                        // The shared FaceModel success flag is set alongside the result extra.
                        FaceModel.getInstance().setSucess(true);
                        faceLogModel.setNew_result(ACTION_YY);
                        faceLogModel.setNew_errorcode(result.optString("result_code"));
                        faceLogModel.setNew_errormsg(result.optString("result_message"));
                        UserManager.getInstance(FaceActivity.this).addFaceAuthenticationLog(faceLogModel);
                        resultIntent.putExtra("issucess", "1");
                        FaceActivity.this.setResult(RESULT_OK, resultIntent);
                        FaceActivity.this.finish();
                    } else {
                        FaceModel.getInstance().setSucess(false);
                        faceLogModel.setNew_result(ACTION_WY);
                        faceLogModel.setNew_errorcode(result.optString("result_code"));
                        faceLogModel.setNew_errormsg(result.optString("result_message"));
                        // Only failures get a meanings entry, built by FaceLogDictionaries from
                        // the code and message.
                        faceLogModel.setNew_meanings(faceLogDictionaries.LogDictionaries(resultCode, result.optString("result_message")));
                        UserManager.getInstance(FaceActivity.this).addFaceAuthenticationLog(faceLogModel);
                        resultIntent.putExtra("issucess", "0");
                        FaceActivity.this.setResult(RESULT_OK, resultIntent);
                        FaceActivity.this.finish();
                    }
                } catch (Exception ex) {
                    LOGGER.error(FACE_TAG, "parse face reuslt error:" + ex.getMessage() + ex.toString());
                    resultIntent.putExtra("issucess", "0");
                    FaceActivity.this.setResult(RESULT_OK, resultIntent);
                    ex.printStackTrace();
                    FaceActivity.this.finish();
                }
                // Runs after finish() has been requested, and the posted dismiss still runs unless
                // mProgressDialog has been cleared by then.
                progressDialogDismiss();
            }

            @Override
            public void onFailure(int error, byte[] errorResponse) {
                progressDialogDismiss();
                String response = new String(errorResponse);
                try {
                    LOGGER.info(FACE_TAG, "verifyFailure " + response);
                    JSONObject json = new JSONObject(response);
                    faceLogModel.setNew_requestid(json.optString("request_id"));
                    faceLogModel.setNew_result(ACTION_WY);
                    faceLogModel.setNew_function("verify");
                    faceLogModel.setNew_errorcode(error + "");
                    faceLogModel.setNew_errormsg(json.optString("error"));
                    faceLogModel.setNew_inputparam("sign:" + sign +
                            "sign_version:" + FaceConstant.SIGN_VERSION +
                            "biz_token" + token +
                            "meglive_data" + data
                    );
                    UserManager.getInstance(FaceActivity.this).addFaceAuthenticationLog(faceLogModel);
                    Log.w("result", new String(errorResponse));
                    resultIntent.putExtra("issucess", "0");
                    FaceActivity.this.setResult(RESULT_OK, resultIntent);
                    FaceActivity.this.finish();
                } catch (Exception ex) {
                    resultIntent.putExtra("issucess", "0");
                    FaceActivity.this.setResult(RESULT_OK, resultIntent);
                    FaceActivity.this.finish();
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Dialog的进度框+缓冲框
     */
    private void progressDialogDismiss() {
        // The null check matters because onRestart and onDestroy clear mProgressDialog, possibly
        // before this posted runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });

    }
    /**
     * Dialog的进度框+缓冲框显示
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }

            }
        });

    }
    /**
     * 权限处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtil is notified for every request code before the codes handled here.
        PermissionUtil.OnPermissionCallback(requestCode);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as after an interrupted request, counts as a denial.
            if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.longToast(FaceActivity.this, getResources().getString(R.string.camera_privilege));
                resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                FaceActivity.this.setResult(RESULT_OK, resultIntent);
                FaceActivity.this.finish();
            } else {
                requestWriteExternalPerm();
            }
        }else if(requestCode == EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE){
            if(grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                resultIntent.putExtra("issucess", SCAN_FACE_ERROR);
                FaceActivity.this.setResult(RESULT_OK, resultIntent);
                ToastUtils.longToast(FaceActivity.this, getResources().getString(R.string.storage_privilege));
                FaceActivity.this.finish();
            }else{
                // Camera access came earlier in the chain, so with storage granted detection can
                // start.
                beginDetect(type);
            }
        }
    }
    /**
     * 尚未进入比对时返回本页面则关闭
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The dialog is cleared first so that pending show or dismiss runnables skip it once the
        // activity closes.
        if (isback) {
            mProgressDialog = null;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field makes any show or dismiss runnable that arrives later do nothing.
        mProgressDialog = null;
    }
}
