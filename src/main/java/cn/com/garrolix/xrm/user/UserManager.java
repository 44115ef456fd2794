/*
 * Server access for user data: profile, real-name and face data, QR code, face recognition config
 * and privacy consent. One instance is kept per Context in a static map. Every call builds its URL
 * from AppUtils' server address and sends it through the RestClient of that context, which must be
 * a BaseActivity. Most calls block and throw IOException; the face log upload runs asynchronously.
 */
package cn.com.garrolix.xrm.user;

import android.content.Context;
import android.util.Log;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.rest.RestResponseContainer;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.app.PrivacyModel;
import cn.com.garrolix.xrm.face.FaceConstantContainerModel;
import cn.com.garrolix.xrm.face.FaceConstantModel;
import cn.com.garrolix.xrm.face.FaceImageModel;
import cn.com.garrolix.xrm.face.FaceLogModel;

import java.io.IOException;
import java.util.HashMap;

/**
 * 用户管理：服务器上的用户信息、人脸认证数据与隐私同意
 */
public class UserManager {
    private static final String TAG = "UserManager";

    /**
     * Keyed by Context. The same activity always gets the same manager, and entries are never
     * removed here.
     */
    private static final HashMap<Context, UserManager> sUserManagers = new HashMap<Context, UserManager>();

    private Context mContext;

    private UserManager(Context context) {
        mContext = context;
    }

    public static synchronized UserManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        // The check and the insert run under the class lock, so concurrent callers for one context
        // share one instance.
        if (sUserManagers.get(context) == null) {
            sUserManagers.put(context, new UserManager(context));
        }
        return sUserManagers.get(context);
    }

    private RestClient getRestClient() {
        // The context must be a BaseActivity, or this cast throws ClassCastException on the first
        // request.
        return ((BaseActivity) mContext).getRestClient();
    }

    private String url(String path) {
        // The path is appended directly, so the base address from AppUtils supplies the separating
        // slash.
        return AppUtils.getServerUrl(mContext) + path;
    }

    /**
     * 当前用户信息
     */
    public RemoteUserModel fetchUserInfo() throws IOException {
        return getRestClient().getObjectSync(url("api/PortalUser/UserInfo"), RemoteUserModel.class);
    }

    /**
     * 实名认证信息（isCertified、姓名、身份证号）
     */
    public RemoteUserModel faceUserInfo() throws IOException {
        return getRestClient().getObjectSync(url("api/PortalUser/FaceUserInfo"), RemoteUserModel.class);
    }

    /**
     * 认证时留存的人脸照片（fileBase64Content）
     */
    public RemoteUserModel faceUserImage() throws IOException {
        return getRestClient().getObjectSync(url("api/PortalUser/FaceUserImage"), RemoteUserModel.class);
    }

    /**
     * 个人二维码（data:image/jpeg;base64,...）
     */
    public String qrCodeImage() throws IOException {
        RemoteUserModel model = getRestClient().getObjectSync(url("api/PortalUser/QrCode"), RemoteUserModel.class);
        // A null response gives null instead of throwing.
        return model == null ? null : model.getQrImage();
    }

    /**
     * 人脸识别接口配置
     */
    public FaceConstantModel getFaceIdConfigModel() throws IOException {
        FaceConstantContainerModel container = getRestClient().getObjectSync(url("api/FaceIdentity/GetConfig"),
                FaceConstantContainerModel.class);
        // A non-zero error code is raised as a RuntimeException with the server's message. Callers
        // that catch only IOException do not catch it.
        if (container.getErrorCode() != 0) {
            throw new RuntimeException(container.getMessage());
        }
        return container.getData();
    }

    /**
     * 隐私说明文本
     */
    public String getPrivacytext() throws IOException {
        RestResponseContainer container = getRestClient().getObjectSync(url("api/PortalUser/PrivacyText"),
                RestResponseContainer.class);
        if (container.getErrorCode() != 0) {
            throw new RuntimeException(container.getMessage());
        }
        // The payload is untyped here, so its toString is returned; null data gives null.
        return container.getData() == null ? null : container.getData().toString();
    }

    /**
     * 同步隐私同意
     */
    public void PrivacySync(PrivacyModel model) throws IOException {
        getRestClient().postSync(url("api/PortalUser/PrivacySync"), model);
    }

    /**
     * 上传认证通过的人脸照片
     */
    public void faceImageSync(FaceImageModel model) throws IOException {
        getRestClient().postSync(url("api/PortalUser/FaceImageSync"), model);
    }

    /**
     * 异步上传人脸认证日志
     */
    public void addFaceAuthenticationLog(FaceLogModel model) {
        // Fire-and-forget: success is ignored and a failure is only logged under TAG.
        getRestClient().post(url("api/FaceIdentity/AddLog"), model, new RestClient.Callback<Object>(Object.class) {
            @Override
            public void onError(String errorMsg) {
                Log.e(TAG, "face log upload failed: " + errorMsg);
            }
        });
    }

    /**
     * 清除本地用户
     */
    public void clearLocalSystemUsers() {
        // Local records are removed through SystemUserModel; no request is sent.
        SystemUserModel.deleteData();
    }
}
