/*
 * Runs a two-step face check over HTTP: getBizToken fetches a biz token and, once FaceIdUtil
 * supplies a model path, passes both to the MegLive SDK's preDetect with the caller's PreCallback;
 * verify later posts that token with the captured liveness data. Both steps write into one shared
 * FaceLogModel and send it through UserManager as an authentication log. One non-cancelable
 * progress dialog covers each request. verify stores its outcome in the FaceModel singleton and
 * posts a message to the given Handler. Failures that end the flow show a dialog that closes the
 * activity and opens the login screen.
 */
package cn.com.garrolix.xrm.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.help.HttpRequestCallBack;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.HttpRequestManager;

import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import java.io.IOException;
import java.util.Date;

import org.jdeferred.DoneCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逻辑管理类
 */
public class FaceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceManager.class);

    /**
     * Passed as the first argument to every LOGGER call in this class.
     */
    private static final String FACE_TAG = "face";
    private Context mContext;
    private PreCallback mpreCallback;
    public MegLiveManager megLiveManager;
    private ProgressDialog mProgressDialog;
    private Handler mHandler;
    private byte[] imageRef;
    private String name = "", idnumber = "";
    /**
     * Shared by getBizToken and verify: each fills and sends this same object, so a field set by
     * an earlier call, such as errormsg or meanings, stays on it until a later call sets it again.
     */
    private FaceLogModel faceLogModel;
    private AlertDialog.Builder normalDialog;
    private Activity mActivity;
    public static boolean flag = false;
    private static int value = 0;
    private static int setvalue = 3;
    private FaceLogDictionaries faceLogDictionaries;

    /**
     * Dialogs are built from context, while runOnUiThread and finish go through activity.
     */
    public FaceManager(Context context, PreCallback preCallback, Handler handler, Activity activity) {
        mContext = context;
        mpreCallback = preCallback;
        mHandler = handler;
        mActivity = activity;
        this.faceLogModel = new FaceLogModel();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("请稍等...");
        mProgressDialog.setCancelable(false);

        megLiveManager = MegLiveManager.getInstance();
        normalDialog = new AlertDialog.Builder(mContext);
        // The date is taken once, at construction, as Date.toString() text, so every log this
        // instance sends carries the same timestamp.
        this.faceLogModel.setNew_data(new Date(System.currentTimeMillis()).toString());
        // verify sends this value, read back through getNew_type(), as the type field of its
        // request.
        this.faceLogModel.setNew_type(1);
        faceLogDictionaries = new FaceLogDictionaries(mContext);
    }

    /**
     * Calls mProgressDialog.show() directly rather than through progressDialogShow, so it has to
     * be called on the UI thread, as Android requires for showing dialogs.
     */
    public void getBizToken(String livenessType, int comparisonType,
                            String idcardName, String idcardNum,
                            String uuid, byte[] image, String sign) {
        LOGGER.info(FACE_TAG, "getBizToken livenessType:" + livenessType + ";comparisonType:" + comparisonType
                + ";idcardName:" + idcardName + ";idcardNum:" + idcardNum + ";uuid:" + uuid);
        mProgressDialog.show();
        //获取bizToken
        HttpRequestManager.getInstance().getBizToken(mContext,
                FaceConstant.GET_BIZTOKEN_URL, sign, FaceConstant.SIGN_VERSION, livenessType,
                comparisonType, idcardName, idcardNum, uuid, image, FaceConstant.SECURITY_LEVEL, new HttpRequestCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        LOGGER.info(FACE_TAG, "getBizTokenSuccess " + s);

                        try {
                            // optString does not throw on missing keys, so a reply lacking
                            // request_id or biz_token still goes on; only unparsable text reaches
                            // the JSONException branch.
                            JSONObject jsonObject = new JSONObject(s);
                            faceLogModel.setNew_requestid(jsonObject.optString("request_id"));
                            faceLogModel.setNew_function("getbiztoken");
                            faceLogModel.setNew_idnumber(idcardNum);
                            faceLogModel.setNew_result(1); // 成功
                            faceLogModel.setNew_inputparam("sign:" + sign + "sign_version:hmac_sha1" + "liveness_type:"
                                    + livenessType + "comparison_type:" + comparisonType
                                    + "idcard_name" + idcardName + "idcard_number" + idcardNum
                                    + "uuid:" + uuid + "image_ref1:" + image);
                            // The success log is sent before preDetect starts, so it records the
                            // token request alone.
                            UserManager.getInstance(mContext).addFaceAuthenticationLog(faceLogModel);

                            final String bizToken = jsonObject.optString("biz_token");

                            // preDetect waits until the model path arrives as data; its result
                            // goes to mpreCallback, not back into this class.
                            FaceIdUtil.GetFaceIdModelPath(mContext, new DoneCallback<String>() {
                                @Override
                                public void onDone(String data) {
                                    try {
                                        megLiveManager.preDetect(mContext, bizToken, null, "https://api.megvii.com", data, mpreCallback);
                                    } catch (Exception e) {
                                        // A preDetect exception is only logged; the dialog and
                                        // activity are left as they are.
                                        LOGGER.error(FACE_TAG, e.getMessage());
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unparsable reply: hide the dialog and show the blocking prompt that
                            // leads back to login.
                            LOGGER.error(FACE_TAG, "getBizTokenError json parse error:" + e.getMessage());
                            progressDialogDismiss();
                            StopActivity();
                        } catch (Exception e) {
                            // Any other exception is only logged, with no dialog change.
                            LOGGER.error(FACE_TAG, "getBizTokenError  exerror:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int errCode, byte[] bytes) {
                        progressDialogDismiss();
                        String result = new String(bytes);
                        try {
                            LOGGER.info(FACE_TAG, "getBizTokenFailed " + result);
                            // If the error body is not JSON, the exception below is only printed,
                            // so no log is sent and StopActivity is not shown.
                            JSONObject jsonObject = new JSONObject(result);
                            faceLogModel.setNew_requestid(jsonObject.optString("request_id"));
                            faceLogModel.setNew_function("getbiztoken");
                            faceLogModel.setNew_idnumber(idcardNum);
                            faceLogModel.setNew_result(2); // 失败
                            // The HTTP error code is stored as text, for example 400 becomes
                            // "400".
                            faceLogModel.setNew_errorcode(errCode + "");
                            faceLogModel.setNew_errormsg(jsonObject.optString("error"));
                            faceLogModel.setNew_inputparam("sign:" + sign + "sign_version:hmac_sha1" + "liveness_type:"
                                    + livenessType + "comparison_type:" + comparisonType
                                    + "idcard_name" + idcardName + "idcard_number" + idcardNum
                                    + "uuid:" + uuid + "image_ref1:" + image);
                            UserManager.getInstance(mContext).addFaceAuthenticationLog(faceLogModel);
                            progressDialogDismiss();
                            StopActivity();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * type only chooses, on success, whether the best image is synced; type 3 syncs it and any
     * other value skips it.
     */
    public void verify(String token, byte[] data, String sign, int type) {
        // The null check guards only the log line; a null data array is still passed to the
        // request.
        if (data != null) {
            LOGGER.info(FACE_TAG, "verify token=" + token + "; datalen:" + data.length + "; sign:" + sign + "; type:" + type);
        } else {
            LOGGER.info(FACE_TAG, "verify token=" + token + "; datalen:null" + "; sign:" + sign + "; type:" + type);
        }

        // Goes through runOnUiThread, so unlike getBizToken this may be called off the UI thread.
        progressDialogShow();
        HttpRequestManager.getInstance().verify(mContext,
                FaceConstant.VERIFY_URL, faceLogModel.getNew_type(), sign, FaceConstant.SIGN_VERSION, token, data, new HttpRequestCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            LOGGER.info(FACE_TAG, "verifySuccess " + s);

                            JSONObject jsonObject = new JSONObject(s);
                            faceLogModel.setNew_requestid(jsonObject.optString("request_id"));
                            faceLogModel.setNew_function("verify");
                            faceLogModel.setNew_inputparam("sign:" + sign + "sign_version:hmac_sha1" + "biz_token"
                                    + token + "meglive_data" + data);
                            // Only "1000" counts as success; any other code, including the empty
                            // string optString gives for a missing key, takes the failure branch.
                            String code = jsonObject.optString("result_code");
                            FaceImageModel model = new FaceImageModel();
                            // A reply without "images", as a failed check may be, gives no best frame.
                            JSONObject images = jsonObject.optJSONObject("images");
                            model.setImage(images == null ? null : images.optString("image_best"));
                            if (code.equals("1000")) {
                                // 认证成功登录时上传图片。
                                if (type == 3) {
                                    // Example: code "1000" with type 3 uploads the best frame;
                                    // with type 1 it does not.
                                    UserManager.getInstance(mContext).faceImageSync(model);
                                }
                                // Set before the message is built, so the bundle's issucess and
                                // FaceModel hold the same value.
                                FaceModel.getInstance().setSucess(true);

                                faceLogModel.setNew_result(1); // 成功
                                faceLogModel.setNew_errorcode(jsonObject.optString("result_code"));
                                faceLogModel.setNew_errormsg(jsonObject.optString("result_message"));
                            } else {
                                FaceModel.getInstance().setSucess(false);
                                faceLogModel.setNew_result(2); // 失败
                                faceLogModel.setNew_errorcode(jsonObject.optString("result_code"));
                                faceLogModel.setNew_errormsg(jsonObject.optString("result_message"));
                                // Only failures get a meanings entry, from FaceLogDictionaries.
                                faceLogModel.setNew_meanings(faceLogDictionaries.LogDictionaries(code, jsonObject.optString("result_message")));
                            }

                            UserManager.getInstance(mContext).addFaceAuthenticationLog(faceLogModel);

                            // The handler receives what 0 with the keys issucess and
                            // error_messsage, spelled as here; a receiver must use the same keys.
                            Message message = new Message();
                            message.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("issucess", FaceModel.getInstance().isSucess());
                            bundle.putString("error_messsage", faceLogDictionaries.ToastDictionaries(code, jsonObject.optString("result_message")));
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.e("true", FaceModel.getInstance().isSucess() + "");
                        // Reached after success or either caught exception.
                        progressDialogDismiss();

                    }

                    @Override
                    public void onFailure(int errCode, byte[] bytes) {
                        // On HTTP failure no handler message is posted and FaceModel is not
                        // updated; the flow ends in StopActivity.
                        progressDialogDismiss();
                        String result = new String(bytes);
                        try {
                            LOGGER.info(FACE_TAG, "verifyFailure " + result);
                            // If the body is not JSON, the exception is only printed, so neither
                            // the log nor StopActivity happens.
                            JSONObject jsonObject = new JSONObject(result);
                            faceLogModel.setNew_requestid(jsonObject.optString("request_id"));
                            faceLogModel.setNew_function("verify");
                            faceLogModel.setNew_errorcode(errCode + "");
                            faceLogModel.setNew_errormsg(jsonObject.optString("error"));
                            faceLogModel.setNew_result(2);
                            faceLogModel.setNew_inputparam("sign:" + sign + "sign_version:hmac_sha1" + "biz_token"
                                    + token + "meglive_data" + data);
                            UserManager.getInstance(mContext).addFaceAuthenticationLog(faceLogModel);
                            StopActivity();
                            Log.w("result", new String(bytes));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Posts to the UI thread so any callback thread can call it.
     */
    public void progressDialogDismiss() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    public void progressDialogShow() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * 记录信息提示
     */
    public void StopActivity() {
        // Reuses the one builder from the constructor; each call sets title, message and button
        // again and shows a new dialog, which Android requires to happen on the UI thread.
        normalDialog.setCancelable(false);
        normalDialog.setTitle("提示");
        normalDialog.setMessage("姓名与身份证号码异常，请联系网点进行信息核实");
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the current user's id to UpdateLoginType, then closes this
                        // activity and opens LoginActivity.
                        SystemUserModel.UpdateLoginType(CurrentUser.getInstance().getId());
                        mActivity.finish();
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                    }
                });
        normalDialog.show();
    }
}
