/*
 * Asks the server about app and web-package versions and downloads and installs the web package.
 * One instance exists per Context, kept in a ContextInstances. Server calls go through that
 * Context's REST client, so the Context must be a BaseActivity. Downloads first try a CDN address
 * built from the server-supplied update base and then fall back to an OSS address built from the
 * server host. The web package lives in filesDir/www: it is seeded from a bundled zip asset when
 * absent, and replaced, unzipped and given a new stored version code when the server reports an
 * update.
 */
package cn.com.garrolix.xrm.version;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ContextInstances;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.xrm.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class VersionManager {
    /**
     * clientType values sent to the update API: checkAppUpdateSync sends 1 and the web-package
     * checks send 3.
     */
    private static final int CLIENT_TYPE_APK = 1;
    private static final int CLIENT_TYPE_HTML = 3;

    private static final ContextInstances<VersionManager> sVersionManagers = new ContextInstances<>();

    /**
     * Synchronized so concurrent callers get one manager per Context; a null context returns null
     * instead of creating one.
     */
    public static synchronized VersionManager getInstance(Context context) {
        if (context == null){
            return null;
        }
        VersionManager manager = sVersionManagers.get(context);
        return manager != null ? manager : sVersionManagers.put(context,new VersionManager(context));
    }

    private Context mContext;
    private String mHtml5Dir;

    private VersionManager(Context context) {
        this.mContext = context;
        mHtml5Dir = mContext.getFilesDir().getAbsolutePath() + "/www";
    }

    public String getCDNDownloadURL(String fileName) throws IOException {
        // getInstance returns this same cached instance, so this fetches the update address from
        // the server. If the address is null or empty, a fixed default base is used.
        String baseUrl = getInstance(mContext).updataUrl();
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = "https://cdn.example";
        }
        // A slash is added only when missing. For example, base X and name a.zip give
        // X/Files/Packages/a.zip.
        baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return baseUrl + "Files/Packages/" + fileName;
    }

    public String getOSSDownloadURL(String fileName) throws MalformedURLException {
        String url = AppUtils.getServerUrl(mContext);
        URL appUrl = new URL(url);
        // The path embeds the trimmed host of the configured server URL. A malformed server URL
        // throws MalformedURLException.
        String appHost = appUrl.getHost().trim();
        return "https://oss-bucket.example/app-resource/" + appHost + "/" + fileName;
    }

    public VersionModel checkAppUpdateSync() throws IOException {
        return checkUpdateSync(CLIENT_TYPE_APK, AppUtils.getVersionName(mContext, "2.0.292.231221"));
    }

    public VersionModel checkHtml5UpdateSync() throws IOException {
        return checkUpdateSync(CLIENT_TYPE_HTML, AppUtils.getHtmlVersionCode(mContext));
    }

    public String updataUrl() throws IOException {
        return toURLDecoder(getUpdateAddress().getUrl());
    }
    public VersionModel getVersion() throws IOException {
        return (new File(mHtml5Dir).exists() ?
                checkHtml5UpdateSync() : checkUpdateSync(CLIENT_TYPE_HTML, "0.0.0.0"));
    }

    /**
     * @param downloader 下载 Web 包所用的下载器（其监听与取消由调用方掌握）
     */
    public void updateHtml5IfNecessary(DownloadUtils downloader) throws IOException {
        updateHtml5IfNecessary(getVersion(), downloader);
    }

    public void updateHtml5IfNecessary(VersionModel version) throws IOException {
        // Uses its own new DownloadUtils, so callers can neither observe nor cancel this download.
        updateHtml5IfNecessary(version, new DownloadUtils());
    }

    public void updateHtml5IfNecessary(VersionModel version, DownloadUtils downloader) throws IOException {
        File dirFile = new File(mHtml5Dir);
        String path = mHtml5Dir;
        // With no update, work is done only when www is missing: the bundled zip is copied from
        // assets, unzipped in place and deleted. The version is then recorded as 0.0.0.0.
        if (version == null || !version.isUpdate()) {
            if (!dirFile.exists()) {
                try {
                    copy(mContext, "HtmlXmobile.zip", path);
                    File file  = new File(path, "HtmlXmobile.zip");
                    FileUtils.upzipFile(file, path);
                    file.delete();
                } catch (Exception e) {
                    // The RuntimeException also covers asset copy failures, since copy runs inside
                    // this try.
                    throw new RuntimeException("解压失败，可能是原始安装包中存在文件名为中文名或其它乱码的文件." + e.getMessage());
                }
                AppUtils.setHtmlVersionCode(mContext, "0.0.0.0");
            }
        } else {
            if (StringUtils.isNullOrEmpty(version.getFileId())) {
                throw new RuntimeException("待更新的Html5文件不存在！");
            }
            // Deleting first means any failure below leaves the previous web package gone.
            if (dirFile.exists()) {
                FileUtils.deleteFile(dirFile);
            }
            download2SDFromRemote( version.getFileId() + ".zip", path, "HtmlXmobile.zip", downloader);
            try {
                File file  = new File(path, "HtmlXmobile.zip");
                FileUtils.upzipFile(file, path);
                file.delete();
            } catch (Exception e) {
                throw new RuntimeException("解压失败，可能是" + version.getVersionCode()
                        + "安装包中存在文件名为中文名或其它乱码的文件." + e.getMessage());
            }
            // Stored only after a successful unzip, so any earlier failure keeps the old recorded
            // version.
            AppUtils.setHtmlVersionCode(mContext, version.getVersionCode());
        }
    }


    /**
     * 把文件拷贝到对应的路径
     */
    public void copy(Context context, String fileName, String saveDir) throws IOException{
        // mkdir creates only the last directory level. An existing target file is kept, not
        // overwritten.
        String filePathName = saveDir + "/" + fileName;
        File saveDirFile = new File(saveDir);
        if (!saveDirFile.exists()){
            saveDirFile.mkdir();
        }
        try {
            if (!(new File(filePathName)).exists()) {
                try (InputStream fis = context.getResources().getAssets().open(fileName);
                     FileOutputStream fos = new FileOutputStream(filePathName)) {
                    // Copies in 7 KB chunks until read returns a non-positive count;
                    // try-with-resources closes both streams even when a write fails.
                    byte[] buf = new byte[1024 * 7];
                    int readLength = 0;
                    while ((readLength = fis.read(buf)) > 0) {
                        fos.write(buf, 0, readLength);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Printed and rethrown unchanged to the caller.
            throw e;
        }
    }

    public void download2SDFromRemote( String fileName, String saveDir, String saveName,
            DownloadUtils downloader){
        try{
            // Any failure on the CDN path falls back to the OSS address, including failure to
            // fetch the update address itself. An IOException there is wrapped, so callers see
            // only unchecked exceptions.
            downloader.download2SD(getInstance(mContext).getCDNDownloadURL(fileName), saveDir, saveName);
        }catch (Exception ex){
            ex.printStackTrace();
            try{
                downloader.download2SD(getInstance(mContext).getOSSDownloadURL(fileName), saveDir, saveName);
            }catch (IOException ex1){
                throw new RuntimeException(ex1);
            }
        }
    }

    public String getHtml5Dir() {
        return mHtml5Dir;
    }

    private VersionModel checkUpdateSync(int clientType, String versionCode) throws IOException {
        String currentUrl = AppUtils.getNoGrayServerUrl(mContext);
        // Uses the non-gray server URL, with the API path appended directly, and sends the device
        // id with the query.
        String url = currentUrl + "api/PortalUpdate/GetUpdateInfo?clientType=" + clientType
                + "&versionCode=" + versionCode + "&deviceId=" + DeviceUtils.getDeviceId(mContext);
        // Throws ClassCastException unless the Context is a BaseActivity.
        BaseActivity activity = (BaseActivity)mContext;
        VersionContainerModel container = activity.getRestClient().getObjectSync(url, VersionContainerModel.class, false);
        // A non-zero error code becomes a RuntimeException carrying the server's message;
        // otherwise the data part is returned.
        if (container.getErrorCode() != 0) {
            throw new RuntimeException(container.getMessage());
        }
        return container.getData();

    }

    public UpdataModel getUpdateAddress() throws IOException {
        String currentUrl = AppUtils.getServerUrl(mContext);
        // Unlike checkUpdateSync, this uses the regular server URL and the two-argument
        // getObjectSync.
        final String queryUrl = currentUrl + "api/PackageUrl/GetAppUpdatePackageUrl";
        BaseActivity activity = (BaseActivity) mContext;
        return activity.getRestClient().getObjectSync(queryUrl, UpdataModel.class);
    }

    /**
     * 对字符串做 URL 解码，空串或解码失败时返回空串
     */
    public static String toURLDecoder(String str) {
        if (str == null || str.equals("")) {
            return "";
        }
        try {
            // The string is encoded in the platform charset and read back as UTF-8, then decoded.
            // For example, a%2Fb becomes a/b and a+b becomes "a b".
            str = URLDecoder.decode(new String(str.getBytes(), "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return str;
    }

}
