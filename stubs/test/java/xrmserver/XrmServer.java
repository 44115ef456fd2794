/*
 * A working replacement of the app's own REST server (not here), for the tests and the start
 * command. In memory, seeded from xrm-server-seed.json, serving only the calls the app makes:
 * tokens, version checks and package files, user data, notices, settings, contacts and the face
 * API. Run by itself: java ... xrmserver.XrmServer PORT
 */
package xrmserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class XrmServer {
    static final long TOKEN_LIFETIME_SECONDS = 7200;

    /** One account of the seed, with its login state. */
    static class Account {
        JSONObject seed;
        String password;
        String liveToken;
        String deviceId;
        int loginVersion;
        String faceImage;
        /** The devices bound to this account through the device binding form. */
        final Set<String> boundDevices = new HashSet<>();

        String code() { return seed.getString("code"); }
        String id() { return seed.getString("id"); }
    }

    static class Session {
        Account account;
        String refreshToken;
        long expiresAt;
    }

    public final JSONObject seed;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> tokens = new ConcurrentHashMap<>();
    final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    /** What the app posted, per path, for whoever looks: login records, suggestions, logs. */
    final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private HttpServer http;
    private ServerSocket front;

    public XrmServer() {
        seed = JSON.parseObject(readResource("/xrm-server-seed.json"));
        for (Object o : seed.getJSONArray("accounts")) {
            Account account = new Account();
            account.seed = (JSONObject) o;
            account.password = account.seed.getString("password");
            accounts.put(account.code(), account);
        }
    }

    /**
     * Starts on loopback; port 0 picks a free one. The app asks for {base}/token, so the path
     * arrives as //token, which the JDK's server reads as an authority and answers 404: a small
     * front on the public port folds the slashes of each request line and hands the connection
     * on to it. Every answer closes its connection, so each connection carries one request.
     */
    public XrmServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        front = new ServerSocket(port, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> forward(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xrm-server-front");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    private void forward(Socket client) {
        try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                line.write(c);
            }
            String requestLine = line.toString("ISO-8859-1").replaceFirst(" /+", " /");
            inner.getOutputStream().write((requestLine + "\n").getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> pipe(in, inner));
            up.start();
            pipe(inner.getInputStream(), client);
            up.join();
        } catch (Exception e) {
            // the peer went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = from.read(buffer)) > 0) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    public void stop() throws IOException {
        front.close();
        http.stop(0);
    }

    /** The address the app is pointed at, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    public boolean tokenIsLive(String token) {
        Session session = tokens.get(token);
        return session != null && session.expiresAt > System.currentTimeMillis();
    }

    /** Keeps a face photo for the account, as a finished certification does. */
    public void enrolFace(String code, byte[] photo) {
        accounts.get(code).faceImage = Base64.getEncoder().encodeToString(photo);
    }

    public boolean checkPassword(String code, String password) {
        return accounts.get(code).password.equals(password);
    }

    public List<JSONObject> received(String path) {
        return received.getOrDefault(path, new ArrayList<JSONObject>());
    }

    public static void main(String[] args) throws IOException {
        XrmServer server = new XrmServer().start(Integer.parseInt(args[0]));
        System.out.println("xrm server replacement at " + server.url());
    }

    // ---------------------------------------------------------------------------------------

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object data) {
            return json(200, container(0, "", data));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static JSONObject container(int errorCode, String message, Object data) {
        JSONObject c = new JSONObject(true);
        c.put("ErrorCode", errorCode);
        c.put("Message", message);
        c.put("Data", data);
        return c;
    }

    /** The request as the handlers see it. */
    static class Call {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        String body;
        byte[] rawBody;
        String contentType;
        Session session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/", "");
            call.query = parseForm(exchange.getRequestURI().getRawQuery());
            call.rawBody = readAll(exchange.getRequestBody());
            call.body = new String(call.rawBody, StandardCharsets.UTF_8);
            call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                Session session = tokens.get(auth.substring(7));
                if (session != null && session.expiresAt > System.currentTimeMillis()) {
                    call.session = session;
                }
            }
            reply = route(call);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    Reply route(Call call) throws IOException {
        String p = call.path;
        if (p.equals("token")) {
            return token(parseForm(call.body));
        }
        if (p.startsWith("faceid/v3/sdk/")) {
            return faceApi(p.substring("faceid/v3/sdk/".length()), call);
        }
        if (p.startsWith("Files/Packages/")) {
            return packageFile(p.substring("Files/Packages/".length()));
        }
        switch (p) {
            case "api/app/connect":
                return Reply.ok(null);
            case "api/PortalUpdate/GetUpdateInfo":
                return updateInfo(call.query);
            case "api/PackageUrl/GetAppUpdatePackageUrl":
                JSONObject url = new JSONObject();
                url.put("Url", url());
                return Reply.json(200, url);
            case "api/mobile_device/point/login":
                keep(p, JSON.parseObject(call.body));
                return Reply.ok(null);
            case "api/device/bind":
                return bindDevice(JSON.parseObject(call.body));
            case "api/device/check": {
                Account account = accounts.get(call.query.get("userCode"));
                return Reply.text(200, String.valueOf(account != null && account.boundDevices.contains(call.query.get("deviceCode"))));
            }
            default:
                break;
        }
        if (p.matches("api/PortalMenu/[^/]+/icon")) {
            return new Reply(200, "image/jpeg", bestFrame(p));
        }
        if (!p.startsWith("api/")) {
            return Reply.text(404, "Not Found");
        }
        if (call.session == null) {
            // No WWW-Authenticate header is sent, though RFC 6750 requires one on a 401 answer to
            // a bearer request.
            return Reply.json(401, container(-1, "Authorization has been denied for this request.", null));
        }
        Account me = call.session.account;
        if (p.startsWith("api/PortalMenu/MobileMenu/")) {
            // Menus changed since the time the app sends, or none when it is up to date.
            JSONObject menus = (JSONObject) seed.getJSONObject("menus").clone();
            if (menus.getString("SystemMenuSyncTime").equals(URLDecoder.decode(p.substring(26), "UTF-8"))) {
                menus.put("SystemMenuList", new JSONArray());
            }
            return Reply.ok(menus);
        }

        switch (p) {
            case "api/PortalUser/UserInfo":
                return Reply.json(200, userInfo(me));
            case "api/user/logout":
                endSession(me);
                return Reply.json(200, container(0, "成功登出", null));
            case "api/Notices/GetNoReadCount": {
                // The counts of the user the app names, else of the caller.
                Account user = me;
                for (Account account : accounts.values()) {
                    if (account.id().equals(call.query.get("userId"))) {
                        user = account;
                    }
                }
                JSONObject counts = seed.getJSONObject("unreadNotices").getJSONObject(user.code());
                return Reply.ok(counts != null ? counts : JSON.parseObject("{\"MsgCount\":0,\"SysCount\":0,\"OtherCount\":0}"));
            }
            case "api/SystemUser/SetUserInfo": {
                String phone = JSON.parseObject(call.body).getString("PhoneNumber");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return Reply.json(400, container(-1, "电话号码格式不正确", null));
                }
                me.seed.put("phone", phone);
                return Reply.ok(null);
            }
            case "api/Contact/GetContacts": {
                JSONArray contacts = new JSONArray();
                for (Account account : accounts.values()) {
                    JSONObject contact = new JSONObject(true);
                    contact.put("SystemUserId", account.id());
                    contact.put("UserCode", account.code());
                    contact.put("UserName", account.seed.getString("name"));
                    contact.put("PinYin", account.seed.getString("pinYin"));
                    contact.put("Position", account.seed.getString("position"));
                    contact.put("BusinessName", account.seed.getString("department"));
                    contact.put("Phone", account.seed.getString("phone"));
                    contact.put("EmailAddress", account.seed.getString("email"));
                    contacts.add(contact);
                }
                return Reply.ok(contacts);
            }
            case "api/AvatarFile/GetBase64FileContentByObjectId":
                for (Account account : accounts.values()) {
                    if (account.id().equals(call.query.get("objectid"))) {
                        return Reply.text(200, Base64.getEncoder().encodeToString(bestFrame(account.code())));
                    }
                }
                return Reply.text(404, "Not Found");
            case "api/message/GetMessageTypes":
                return Reply.ok(seed.getJSONArray("messageTypes"));
            case "api/message/GetBase64Icon":
                return Reply.ok(Base64.getEncoder().encodeToString(bestFrame(call.query.get("messageCode"))));
            case "api/message/GetBadgeMessages": {
                JSONArray messages = seed.getJSONObject("badgeMessages").getJSONArray(me.code());
                return Reply.ok(messages != null ? messages : new JSONArray());
            }
            case "api/SystemMenu/GetBadges": {
                JSONArray badges = seed.getJSONObject("menuBadges").getJSONArray(me.code());
                return Reply.json(200, badges != null ? badges : new JSONArray());
            }
            case "api/PortalUser/ChangePassword":
                return changePassword(me, JSON.parseObject(call.body));
            case "api/Setting/save":
            case "api/PortalUser/PrivacySync":
            case "api/FaceIdentity/AddLog":
                keep(p, JSON.parseObject(call.body));
                return Reply.ok(null);
            case "api/PortalUser/FaceUserInfo": {
                JSONObject face = new JSONObject(true);
                face.put("isCertified", me.seed.getBooleanValue("certified"));
                face.put("new_name", me.seed.getString("idName"));
                face.put("new_idnumber", me.seed.getString("idNumber"));
                return Reply.json(200, face);
            }
            case "api/PortalUser/FaceUserImage": {
                JSONObject image = new JSONObject();
                image.put("fileBase64Content", me.faceImage);
                return Reply.json(200, image);
            }
            case "api/PortalUser/FaceImageSync":
                me.faceImage = JSON.parseObject(call.body).getString("fileBase64Content");
                // The certification is done: the app no longer asks for it.
                me.seed.put("certified", false);
                return Reply.ok(null);
            case "api/PortalUser/QrCode": {
                JSONObject qr = new JSONObject();
                qr.put("Data", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(qrCode(me.code())));
                return Reply.json(200, qr);
            }
            case "api/PortalUser/PrivacyText":
                return Reply.ok(seed.getString("privacyText"));
            case "api/FaceIdentity/GetConfig":
                return Reply.ok(faceConfig());
            case "api/InstallAndRepairs/isDeviceFaceIdentity": {
                JSONObject need = new JSONObject();
                need.put("isFaceIdentity", seed.getBooleanValue("deviceFaceIdentity"));
                return Reply.ok(need);
            }
            case "api/InstallAndRepairs/modifyLoginWorkerAttendanceRecord": {
                JSONObject record = new JSONObject(true);
                record.put("user", me.code());
                record.put("isIdentity", Boolean.parseBoolean(call.query.get("isIdentity")));
                keep(p, record);
                return Reply.ok(null);
            }
            default:
                return Reply.text(404, "No HTTP resource was found that matches the request URI '" + p + "'.");
        }
    }

    // ---- tokens ---------------------------------------------------------------------------

    Reply token(Map<String, String> form) {
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            String[] user = String.valueOf(form.get("username")).split("#");
            Account account = accounts.get(user[0]);
            if (account == null || !account.password.equals(form.get("password"))) {
                return tokenError("用户名或密码错误");
            }
            String deviceId = user.length > 2 ? user[2] : "";
            int version = user.length > 1 ? parseInt(user[1]) : 0;
            Session live = account.liveToken == null ? null : tokens.get(account.liveToken);
            boolean otherDevice = live != null && live.expiresAt > System.currentTimeMillis()
                    && !deviceId.equals(account.deviceId);
            if (otherDevice && version != account.loginVersion + 1) {
                return tokenError("loginAlready:" + (account.loginVersion + 1));
            }
            if (otherDevice) {
                account.loginVersion = version;
            }
            endSession(account);
            account.deviceId = deviceId;
            return Reply.json(200, issue(account));
        }
        if ("refresh_token".equals(grant)) {
            Session old = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (old == null || !isLive(old)) {
                return tokenError("refresh token is invalid");
            }
            tokens.values().remove(old);
            return Reply.json(200, issue(old.account));
        }
        // The error code stays invalid_grant and the grant name goes in the description. RFC 6749
        // reports an unsupported grant type with the error code unsupported_grant_type.
        return tokenError("unsupported_grant_type");
    }

    private boolean isLive(Session session) {
        return session.account.liveToken != null && tokens.get(session.account.liveToken) == session;
    }

    private Reply tokenError(String description) {
        JSONObject error = new JSONObject(true);
        error.put("error", "invalid_grant");
        error.put("error_description", description);
        return Reply.json(400, error);
    }

    private JSONObject issue(Account account) {
        Session session = new Session();
        session.account = account;
        session.refreshToken = UUID.randomUUID().toString().replace("-", "");
        session.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
        String access = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, session);
        refreshTokens.put(session.refreshToken, session);
        account.liveToken = access;
        JSONObject token = new JSONObject(true);
        token.put("access_token", access);
        token.put("token_type", "bearer");
        token.put("expires_in", TOKEN_LIFETIME_SECONDS);
        token.put("refresh_token", session.refreshToken);
        return token;
    }

    private void endSession(Account account) {
        if (account.liveToken != null) {
            Session session = tokens.remove(account.liveToken);
            if (session != null) {
                refreshTokens.remove(session.refreshToken);
            }
            account.liveToken = null;
        }
    }

    // ---- versions and packages ------------------------------------------------------------

    Reply updateInfo(Map<String, String> query) {
        JSONObject offer = "1".equals(query.get("clientType")) ? seed.getJSONObject("app") : seed.getJSONObject("web");
        JSONObject version = new JSONObject(true);
        boolean newer = compareVersions(offer.getString("versionCode"), query.get("versionCode")) > 0;
        version.put("IsUpdate", newer);
        version.put("VersionCode", offer.getString("versionCode"));
        version.put("FileId", newer ? offer.getString("fileId") : null);
        version.put("IsForceUpdate", newer && offer.getBooleanValue("force"));
        version.put("UpdateComment", offer.getString("comment"));
        version.put("ServiceUrl", seed.getString("serviceUrl"));
        return Reply.ok(version);
    }

    /** Dotted versions compared part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\.");
        String[] y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parseInt(x[i]) : 0, i < y.length ? parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    Reply packageFile(String name) throws IOException {
        JSONObject web = seed.getJSONObject("web");
        JSONObject app = seed.getJSONObject("app");
        if (name.equals(web.getString("fileId") + ".zip")) {
            Map<String, String> files = new LinkedHashMap<>();
            for (Map.Entry<String, Object> page : web.getJSONObject("pages").entrySet()) {
                files.put(page.getKey(), String.valueOf(page.getValue()));
            }
            return new Reply(200, "application/zip", zip(files));
        }
        if (name.equals(app.getString("fileId") + ".apk")) {
            Map<String, String> files = new LinkedHashMap<>();
            files.put("AndroidManifest.xml", "<manifest package=\"cn.com.garrolix.xrm\" android:versionName=\""
                    + app.getString("versionCode") + "\"/>");
            return new Reply(200, "application/vnd.android.package-archive", zip(files));
        }
        return Reply.text(404, "Not Found");
    }

    static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, String> file : files.entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    // ---- users ----------------------------------------------------------------------------

    JSONObject userInfo(Account me) {
        JSONObject s = me.seed;
        JSONObject user = new JSONObject(true);
        user.put("SystemUserId", me.id());
        user.put("UserCode", me.code());
        user.put("UserName", s.getString("name"));
        user.put("CanLoginApp", s.getBooleanValue("canLoginApp"));
        user.put("OutterUserDepartName", s.getString("department"));
        user.put("UserRole", s.getIntValue("role"));
        user.put("Phone", s.getString("phone"));
        user.put("EmailAddress", s.getString("email"));
        return user;
    }

    Reply changePassword(Account me, JSONObject body) {
        if (!me.password.equals(body.getString("OldPassword"))) {
            return Reply.json(200, container(-1, "原密码错误", null));
        }
        me.password = body.getString("NewPassword");
        return Reply.json(200, container(0, "修改成功", null));
    }

    /** Binds the device to the account when the password is the account's. */
    Reply bindDevice(JSONObject body) {
        Account account = accounts.get(body.getString("UserCode"));
        if (account == null || !account.password.equals(body.getString("Password"))) {
            return Reply.json(200, container(-1, "账号或密码错误", null));
        }
        account.boundDevices.add(body.getString("DeviceCode"));
        keep("api/device/bind", body);
        return Reply.json(200, container(0, "绑定成功", null));
    }

    // ---- face API (what the face settings name) -------------------------------------------

    /** A biz token this server issued, and what it is to be compared with. */
    static class BizToken {
        String apiKey;
        int comparisonType;
        String idName;
        String idNumber;
        byte[] imageRef;
    }

    final Map<String, BizToken> bizTokens = new ConcurrentHashMap<>();

    Reply faceApi(String action, Call call) throws IOException {
        Map<String, Object> form = parseMultipart(call);
        String requestId = UUID.randomUUID().toString();
        // The sign_version field is never read, while the FaceID service requires
        // sign_version=hmac_sha1 next to sign.
        String apiKey = checkSign(String.valueOf(form.get("sign")));
        if (apiKey == null) {
            return faceError(400, requestId, "AUTHENTICATION_ERROR");
        }
        if (action.equals("get_biz_token")) {
            BizToken token = new BizToken();
            token.apiKey = apiKey;
            token.comparisonType = parseInt(String.valueOf(form.get("comparison_type")));
            token.idName = (String) form.get("idcard_name");
            token.idNumber = (String) form.get("idcard_number");
            token.imageRef = (byte[]) form.get("image_ref1");
            // Only a missing image_ref1 is refused here. With comparison_type 1, a missing
            // idcard_name or idcard_number still gets a biz token and then fails at verify with
            // ID_NUMBER_NAME_NOT_MATCH, while the FaceID service refuses such a request here with
            // MISSING_ARGUMENTS.
            if (token.comparisonType == 0 && token.imageRef == null) {
                return faceError(400, requestId, "MISSING_ARGUMENTS: image_ref1");
            }
            String biz = UUID.randomUUID().toString().replace("-", "");
            bizTokens.put(biz, token);
            JSONObject reply = new JSONObject(true);
            reply.put("request_id", requestId);
            reply.put("time_used", 12);
            reply.put("biz_token", biz);
            return Reply.json(200, reply);
        }
        if (action.equals("verify")) {
            String biz = String.valueOf(form.get("biz_token"));
            BizToken token = bizTokens.remove(biz);
            if (token == null || !token.apiKey.equals(apiKey)) {
                return faceError(400, requestId, "BIZ_TOKEN_DENIED");
            }
            byte[] data = (byte[]) form.get("meglive_data");
            String capture = data == null ? "" : new String(data, StandardCharsets.UTF_8);
            String expected = Base64.getEncoder().encodeToString(("meglive:" + biz).getBytes(StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject(true);
            reply.put("request_id", requestId);
            reply.put("biz_no", UUID.randomUUID().toString());
            reply.put("time_used", 230);
            if (!expected.equals(capture)) {
                reply.put("result_code", 4100);
                reply.put("result_message", "FAIL_LIVING_FACE_ATTACK");
            } else if (token.comparisonType == 1 && findByIdCard(token.idName, token.idNumber) == null) {
                reply.put("result_code", 3000);
                reply.put("result_message", "ID_NUMBER_NAME_NOT_MATCH");
            } else if (token.comparisonType == 0 && findByFaceImage(token.imageRef) == null) {
                reply.put("result_code", 2000);
                reply.put("result_message", "PASS_LIVING_NOT_THE_SAME");
            } else {
                reply.put("result_code", 1000);
                reply.put("result_message", "SUCCESS");
            }
            JSONObject images = new JSONObject();
            images.put("image_best", Base64.getEncoder().encodeToString(bestFrame(biz)));
            reply.put("images", images);
            return Reply.json(200, reply);
        }
        return faceError(404, requestId, "API_NOT_FOUND");
    }

    private static Reply faceError(int status, String requestId, String error) {
        JSONObject reply = new JSONObject(true);
        reply.put("request_id", requestId);
        reply.put("time_used", 1);
        reply.put("error", error);
        return Reply.json(status, reply);
    }

    /**
     * The hmac_sha1 sign: Base64(HmacSHA1(secret, raw) + raw), raw = "a=key&b=expire&c=now&d=rand".
     * Gives the api key when the sign is made with a key pair of the face settings and is in time.
     */
    String checkSign(String sign) {
        try {
            byte[] bytes = Base64.getDecoder().decode(sign);
            byte[] digest = java.util.Arrays.copyOf(bytes, 20);
            String raw = new String(bytes, 20, bytes.length - 20, StandardCharsets.UTF_8);
            Map<String, String> parts = parseForm(raw);
            JSONObject face = seed.getJSONObject("face");
            String secret = parts.get("a").equals(face.getString("apiKey1")) ? face.getString("secretKey1")
                    : parts.get("a").equals(face.getString("apiKey2")) ? face.getString("secretKey2") : null;
            if (secret == null) {
                return null;
            }
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            long now = System.currentTimeMillis() / 1000;
            boolean inTime = Long.parseLong(parts.get("c")) <= now && now < Long.parseLong(parts.get("b"));
            return java.security.MessageDigest.isEqual(digest, mac.doFinal(raw.getBytes(StandardCharsets.UTF_8))) && inTime
                    ? parts.get("a") : null;
        } catch (Exception e) {
            return null;
        }
    }

    Account findByIdCard(String name, String number) {
        for (Account account : accounts.values()) {
            if (account.seed.getString("idName").equals(name) && account.seed.getString("idNumber").equals(number)) {
                return account;
            }
        }
        return null;
    }

    Account findByFaceImage(byte[] image) {
        for (Account account : accounts.values()) {
            if (account.faceImage != null && java.util.Arrays.equals(Base64.getDecoder().decode(account.faceImage), image)) {
                return account;
            }
        }
        return null;
    }

    /** The best frame of a capture: a small JPEG drawn for the biz token. */
    static byte[] bestFrame(String biz) throws IOException {
        BufferedImage image = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
        int shade = biz.hashCode() & 0xFFFFFF;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, shade);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The fields of a multipart form: text parts as String, file parts as byte[]. */
    static Map<String, Object> parseMultipart(Call call) {
        Map<String, Object> form = new HashMap<>();
        String type = String.valueOf(call.contentType);
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return form;
        }
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(call.rawBody, StandardCharsets.ISO_8859_1);
        String delimiter = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            form.put(name.group(1), headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** A QR code of the text, as a JPEG. */
    static byte[] qrCode(String text) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    /** The face settings the app reads at main-screen start: the face API on this server. */
    JSONObject faceConfig() {
        JSONObject face = seed.getJSONObject("face");
        JSONObject config = new JSONObject(true);
        config.put("API_KEY1", face.getString("apiKey1"));
        config.put("SECRET_KEY1", face.getString("secretKey1"));
        config.put("API_KEY2", face.getString("apiKey2"));
        config.put("SECRET_KEY2", face.getString("secretKey2"));
        config.put("URL_GetBizToken", url() + "faceid/v3/sdk/get_biz_token");
        config.put("URL_Verify", url() + "faceid/v3/sdk/verify");
        config.put("Security_level", face.getString("securityLevel"));
        return config;
    }

    // ---- helpers --------------------------------------------------------------------------

    private void keep(String path, JSONObject body) {
        received.computeIfAbsent(path, k -> new ArrayList<JSONObject>()).add(body);
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                form.put(pair, "");
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String readResource(String name) {
        try (InputStream in = XrmServer.class.getResourceAsStream(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("missing resource " + name, e);
        }
    }
}
