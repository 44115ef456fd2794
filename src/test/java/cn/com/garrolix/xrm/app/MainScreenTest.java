/*
 * Robolectric tests of the main screen after a real login through the base class. They cover the
 * home tab's web package page and its link handling, the stop when face settings are missing, the
 * bottom buttons, the unread badge, the notification prompt, the QR code screen and route pages.
 * openMainScreen logs in, takes the intent the login screen started and builds MainActivity from
 * it. Each test therefore begins with a token and with the server answering from its seed.
 */
package cn.com.garrolix.xrm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.menu.NativeWebViewApplicationFragment;
import cn.com.garrolix.xrm.message.MessageManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestCase {

    /**
     * Searches the view tree depth first for the first WebView and returns null if there is none;
     * WebViewManager adds the view without an id, so there is nothing to look it up by.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Describes the next started activity as its class name plus the extra.url string, which reads
     * null when the extra is absent; it throws if nothing was started.
     */
    private static String next(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName() + " " + intent.getStringExtra("extra.url");
    }

    private MainActivity openMainScreen() throws Exception {
        Intent intent = loginAs("zhangsan", "Pass1234");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void homeTabShowsTheWebPackageAndDispatchesItsLinks() throws Exception {
        MainActivity main = openMainScreen();
        // The main screen's first fragment is the home tab.
        NativeWebViewApplicationFragment home =
                (NativeWebViewApplicationFragment) main.getSupportFragmentManager().getFragments().get(0);
        WebView web = findWebView(home.getView());
        ShadowWebView shadow = Shadows.shadowOf(web);
        // The home tab loads the web package's index.html from the files folder, with the route
        // after the '#'.
        assertEquals("file:///" + main.getFilesDir().getAbsolutePath() + "/www/index.html#app/application",
                shadow.getLastLoadedUrl());
        // The page's JavaScript bridge is registered as XrmDeviceData and reports the logged-in
        // user name and the server address.
        NativeWebViewApplicationFragment.XrmDeviceData bridge =
                (NativeWebViewApplicationFragment.XrmDeviceData) shadow.getJavascriptInterface("XrmDeviceData");
        assertEquals("zhangsan", bridge.getUserName());
        assertEquals(server.url(), bridge.getXrmBaseUrl());

        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "app://app/qrcode");
        assertEquals(QrCodeActivity.class.getName() + " null", next(main));
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "app://app/order/list");
        assertEquals(NativeWebViewActivity.class.getName() + " app/order/list", next(main));
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "app://app/logout");
        assertEquals("退出应用成功", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName() + " null", next(main));
        // A page of another site opens outside the view and its bridge; the server's own stay.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.other.example/page"));
        Intent outside = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.other.example/page", outside.getDataString());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "debug/index.html"));
    }

    @Test
    public void withoutItsFaceSettingsTheScreenLetsNobodyIn() throws Exception {
        Intent intent = loginAs("zhangsan", "Pass1234");
        // Removing the face settings after login makes the screen's own fetch of them fail, which
        // ends in the failure dialog.
        server.seed.remove("face");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "认证失败！".equals(
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("认证失败！", Shadows.shadowOf(stop).getMessage().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(main::isFinishing);
        assertTrue(main.isFinishing());
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        // Intents without a component may be started before the login screen's, so the loop skips
        // them.
        while (started.getComponent() == null) {
            started = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bottomButtonsOpenTheirPages() throws Exception {
        MainActivity main = openMainScreen();
        // One bottom button starts a route page, and the message button starts a page with a full
        // file address into the v2 web package.
        main.findViewById(R.id.btn_oldnew).performClick();
        assertEquals(NativeWebViewActivity.class.getName() + " app/user/workerlead", next(main));
        main.findViewById(R.id.btn_message).performClick();
        String center = "file:///" + main.getFilesDir().getAbsolutePath() + "/www/v2/index.html#/message/center/";
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(center, opened.getStringExtra("extra.url"));
        // The page loads the full address as it is, from the web package.
        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class, opened).setup().get();
        assertEquals(center, Shadows.shadowOf(findWebView(page.findViewById(R.id.webview_holder))).getLastLoadedUrl());
        assertTrue(new java.io.File(main.getFilesDir(), "www/v2/index.html").exists());
        // The first back press only shows the press-again toast.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadBadgeShowsTheSumWithinItsBounds() throws Exception {
        MainActivity main = openMainScreen();
        TextView badge = main.findViewById(R.id.message_num);
        // The count is fetched in the background and shown when it arrives.
        idleUntil(() -> "4".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());

        server.seed.getJSONObject("unreadNotices").put("zhangsan", JSON.parseObject("{\"MsgCount\":99,\"SysCount\":1}"));
        // onResume is called by hand so that the screen fetches the count again.
        main.onResume();
        idleUntil(() -> "99+".contentEquals(badge.getText()));
        assertEquals("99+", badge.getText().toString());

        server.seed.getJSONObject("unreadNotices").put("zhangsan", JSON.parseObject("{\"MsgCount\":0}"));
        main.onResume();
        idleUntil(() -> badge.getVisibility() == View.GONE);
        assertEquals(View.GONE, badge.getVisibility());

        // The blocking form counts for the user it is given.
        server.seed.getJSONObject("unreadNotices").put("lisi", JSON.parseObject("{\"MsgCount\":7}"));
        // getUnreadMessage fetches synchronously for the given user id, here the seeded id of the
        // second user, whose count was just set to 7.
        assertEquals(7, MessageManager.getInstance(main).getUnreadMessage("2b7e9d41-6c3a-4f08-8e15-a94c0d2f6b77").getMsgCount());
    }

    @Test
    public void withNotificationsOffTheScreenOffersTheirSettings() throws Exception {
        Intent intent = loginAs("zhangsan", "Pass1234");
        // Notifications are turned off before the screen is built, because the check runs while it
        // starts.
        Shadows.shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通知未开启，您可能接收不到消息通知,请在设置通知提醒",
                Shadows.shadowOf(prompt).getMessage().toString());
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Other intents may be started before the settings one, so the loop skips them until the
        // action matches.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(main).getNextStartedActivity();
        while (!"android.settings.APP_NOTIFICATION_SETTINGS".equals(settings.getAction())) {
            settings = Shadows.shadowOf(main).getNextStartedActivity();
        }
        // The settings intent carries this app's package in the standard app-package extra.
        assertEquals(main.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void qrCodeScreenShowsTheUsersCode() throws Exception {
        loginAs("zhangsan", "Pass1234");
        // The QR image is produced in the background, so the test waits until the view has a
        // drawable.
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        ImageView image = qr.findViewById(R.id.take_qrcodeimage);
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void aPageScreenLoadsItsRouteFromTheWebPackage() throws Exception {
        loginAs("zhangsan", "Pass1234");
        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeWebViewActivity.class)
                        .putExtra("extra.url", "app/user/workerlead")).setup().get();
        // A bare route in extra.url resolves to the web package's index.html, with the route after
        // the '#'.
        assertTrue(Shadows.shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl()
                .endsWith("/www/index.html#app/user/workerlead"));
    }
}
