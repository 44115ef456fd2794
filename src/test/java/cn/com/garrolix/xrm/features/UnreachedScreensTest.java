/*
 * Reaches screens and managers that the usual navigation does not, mostly on top of a logged-in
 * AboutusActivity that serves only as a host. Fragments are attached to it synchronously, web
 * views are driven through their shadowed clients, and started intents are read back from the
 * host's shadow. The contact, message and menu managers are called directly and synchronously.
 * Between calls the test server's seed is edited, to show how a second sync merges with what is
 * already stored. A few screens are built bare, without a login, where they need none.
 */
package cn.com.garrolix.xrm.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.com.garrolix.chat.domain.User;
import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.widget.Sidebar;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.app.AlipayWebActivity;
import cn.com.garrolix.xrm.app.NativeWebViewActivity;
import cn.com.garrolix.xrm.app.PrivacyWebViewActivity;
import cn.com.garrolix.xrm.chat.PickContactsActivity;
import cn.com.garrolix.xrm.contact.ContactDetailsActivity;
import cn.com.garrolix.xrm.contact.ContactFragment;
import cn.com.garrolix.xrm.dashboard.DashboardFragment;
import cn.com.garrolix.xrm.device.DeviceActivity;
import cn.com.garrolix.xrm.device.DeviceManager;
import cn.com.garrolix.xrm.menu.ApplicationFragment;
import cn.com.garrolix.xrm.menu.MenuGroupListAdapter;
import cn.com.garrolix.xrm.menu.SystemMenuManager;
import cn.com.garrolix.xrm.menu.SystemMenuModel;
import cn.com.garrolix.xrm.message.MessageAdapter;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.message.MessageModel;
import cn.com.garrolix.xrm.setting.AboutusActivity;
import cn.com.garrolix.xrm.setting.PrivacyActivity;
import cn.com.garrolix.xrm.util.DeviceUtils;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest extends ServerTestCase {

    /** A logged-in BaseActivity, as a caller's host. */
    private AboutusActivity host() throws Exception {
        // The login comes before the build, so the activity is created with a session already in
        // place.
        loginAs("zhangsan", "Pass1234");
        return Robolectric.buildActivity(AboutusActivity.class).setup().get();
    }

    private static <T extends Fragment> T add(AboutusActivity host, T fragment) {
        // commitNow attaches the fragment before returning, so getView() is ready for the caller
        // without running the looper. The fragment goes into android.R.id.content, the activity's
        // root container.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static String next(Activity activity) {
        // Takes the next started intent off the queue and names it by component class, or by
        // action for an implicit intent. It expects a start to be queued: a null intent would
        // throw here.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void contactListSyncsFiltersIndexesAndOpensDetails() throws Exception {
        AboutusActivity host = host();
        ContactFragment contacts = add(host, new ContactFragment());
        ListView list = contacts.getView().findViewById(R.id.lst_contact_list);
        // Two contacts come from the server sync.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        // The second wait is for an avatar, fetched after the list, so the rest of the test runs
        // with the sync fully settled.
        idleUntil(() -> ContactManager.getInstance(host).getContactByCode("lisi").getAvatar() != null);

        ((EditText) contacts.getView().findViewById(R.id.query)).setText("li");
        // Typing "li" filters on the main looper. Only the contact whose code matches remains, and
        // the clear button appears.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        View clear = contacts.getView().findViewById(R.id.search_clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clearing the query brings both rows back.
        clear.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());

        Sidebar sidebar = contacts.getView().findViewById(R.id.sidebar_contact_character);
        // Robolectric gives the sidebar no real layout, so the test sets a 24 by 270 pixel box. A
        // touch at y=250, near the bottom, picks the letter Z, and the list jumps to row 1, the
        // first contact filed under Z.
        sidebar.layout(0, 0, 24, 270);
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 250, 0));
        assertEquals("Z", ((TextView) contacts.getView().findViewById(R.id.txt_contact_character)).getText().toString());
        assertEquals(1, list.getSelectedItemPosition());

        // Row 0 is the other contact, sorted before Z, so the details screen receives that
        // username. That screen hides the chat button and turns the call button into a dial intent
        // carrying the contact's number.
        list.performItemClick(list, 0, 0);
        Intent details = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals("lisi", details.getStringExtra(ContactDetailsActivity.EXTRA_USERNAME));
        ContactDetailsActivity screen = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
        assertEquals("李四", ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_chat).getVisibility());
        screen.findViewById(R.id.btn_call).performClick();
        Intent dial = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13900139000"), dial.getData());
    }

    @Test
    public void pickContactsReturnsThePickedOnes() throws Exception {
        AboutusActivity host = host();
        // syncContacts runs synchronously here, so the pick screen built next already lists both
        // contacts.
        ContactManager.getInstance(host).syncContacts();
        PickContactsActivity pick = Robolectric.buildActivity(PickContactsActivity.class).setup().get();
        ListView list = pick.findViewById(R.id.lv_topick_contacts);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Clicking row 1 picks it. The saved result lists only that contact, which shows that row
        // 0 stayed unpicked.
        list.performItemClick(row, 1, 1);
        // Bound again, as a recycled row is, the picked contact stays checked.
        View again = list.getAdapter().getView(1, row, list);
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.checkbox)).isChecked());
        // Saving returns the picked contacts as a parcelable list under EXTRA_PICKED_CONTACTS.
        pick.findViewById(R.id.btn_save).performClick();
        ArrayList<User> picked = Shadows.shadowOf(pick).getResultIntent()
                .getParcelableArrayListExtra(PickContactsActivity.EXTRA_PICKED_CONTACTS);
        assertEquals(1, picked.size());
        assertEquals("zhangsan", picked.get(0).getUsername());
    }

    @Test
    public void messagesSyncAsUpsertsAndShowTheirType() throws Exception {
        AboutusActivity host = host();
        MessageManager messages = MessageManager.getInstance(host);
        // Message types are synced before messages, so the adapter has a type name to show for
        // each row.
        messages.syncMessageTypes();
        messages.syncMessages();
        List<MessageModel> stored = messages.getAllMessages();
        assertEquals(1, stored.size());
        // The single stored message carries a badge of 2, which makes up the whole total.
        assertEquals(2, messages.getTotalBadgeNumber());

        // Raising the seeded badge to 5 and syncing again still leaves one stored message, with a
        // total of 5 rather than 7. So the second sync replaces the stored row instead of adding
        // to it.
        server.seed.getJSONObject("badgeMessages").getJSONArray("zhangsan").getJSONObject(0).put("Badge", 5);
        messages.syncMessages();
        assertEquals(1, messages.getAllMessages().size());
        assertEquals(5, messages.getTotalBadgeNumber());

        // The row shows the type name synced earlier, plus the message's content.
        MessageAdapter adapter = new MessageAdapter(host, messages.getAllMessages());
        View row = adapter.getView(0, null, new ListView(host));
        assertEquals("工单消息", ((TextView) row.findViewById(R.id.txt_from)).getText().toString());
        assertEquals("您有新的安装工单", ((TextView) row.findViewById(R.id.txt_content)).getText().toString());

        // Deleting the only local message takes its badge with it, leaving a total of 0.
        messages.deleteLocalMessage(messages.getAllMessages().get(0));
        assertEquals(0, messages.getTotalBadgeNumber());
    }

    @Test
    public void menusSyncIntoATwoLevelTreeWithBadges() throws Exception {
        AboutusActivity host = host();
        SystemMenuManager menus = SystemMenuManager.getInstance(host);
        // Menus and their badges come from two separate syncs and are stored per owner, the
        // current user's id.
        menus.syncSystemMenus();
        menus.syncSystemMenuBadges();
        String owner = CurrentUser.getInstance().getId();
        // loadTree builds two top-level groups with children, and a badge of 3 lands on the first
        // group's second child. loadAll counts three stored entries for the same owner.
        List<SystemMenuModel> tree = SystemMenuModel.loadTree(owner);
        assertEquals(2, tree.size());
        assertEquals("工作台", tree.get(0).getSystemMenuName());
        assertEquals("安装登记", tree.get(0).getChildren().get(0).getSystemMenuName());
        assertEquals(3, tree.get(0).getChildren().get(1).getSystemMenuBadge());
        assertEquals(3, SystemMenuModel.loadAll(owner).size());

        // An empty menu list from the server leaves the three stored entries in place, so a sync
        // does not delete what the server stops sending.
        server.seed.getJSONObject("menus").put("SystemMenuList", new com.alibaba.fastjson.JSONArray());
        menus.syncSystemMenus();
        assertEquals(3, SystemMenuModel.loadAll(owner).size());

        // The first group shows no title. Binding group 1 into that recycled view must switch the
        // title back on, which checks that visibility is set on every bind.
        MenuGroupListAdapter adapter = new MenuGroupListAdapter(host, tree);
        View first = adapter.getView(0, null, new ListView(host));
        assertEquals(View.GONE, first.findViewById(R.id.layout_menugroup_title).getVisibility());
        // A recycled row shows the title of the group it shows next.
        View group = adapter.getView(1, first, new ListView(host));
        assertEquals("个人", ((TextView) group.findViewById(R.id.tv_menugroup_title)).getText().toString());
        assertEquals(View.VISIBLE, group.findViewById(R.id.layout_menugroup_title).getVisibility());
    }

    @Test
    public void crosswalkTabsFormUrlsAndDispatchLinks() throws Exception {
        AboutusActivity host = host();
        ApplicationFragment application = add(host, new ApplicationFragment());
        XWalkView web = application.getView().findViewById(R.id.webView);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().endsWith("/www/index.html#app/application"));
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://app/order/list");
        assertEquals(NativeWebViewActivity.class.getName(), next(host));

        DashboardFragment dashboard = add(host, new DashboardFragment());
        XWalkView board = (XWalkView) dashboard.getView();
        assertTrue(Shadows.shadowOf(board).getLastLoadedUrl().endsWith("/www/index.html#/dashboard/main"));
        Shadows.shadowOf(board).getWebViewClient().shouldOverrideUrlLoading(board, "file:///x#opennew@app/order/1");
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals("app/order/1", opened.getStringExtra("extra.url"));
        // A take-photo link, here with px=400 and kb=50, starts the camera for a result. The loop
        // skips other for-result starts queued before it, and the camera intent must carry an
        // output URI for the picture.
        Shadows.shadowOf(board).getWebViewClient().shouldOverrideUrlLoading(board, "file:///x/take-photo?px=400&kb=50");
        Intent camera = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
            camera = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        }
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void privacyScreenOpensItsLinkInThePrivacyPage() {
        // Built without a login. The first clickable span in the consent text opens
        // PrivacyWebViewActivity, with the privacy page's address in the url extra.
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        TextView content = screen.findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(PrivacyWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("auxhome://privacy/privacy.html", opened.getStringExtra("url"));
    }

    @Test
    public void alipayLinksLeaveForTheAlipayAppOrSayItIsMissing() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AlipayWebActivity page = Robolectric.buildActivity(AlipayWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlipayWebActivity.class)
                        .putExtra("extra.url", "https://pay.example/order")).setup().get();
        // The WebView is read as child 0 of the holder. It loads the address passed in extra.url
        // unchanged.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(R.id.webview_holder)).getChildAt(0);
        assertEquals("https://pay.example/order", Shadows.shadowOf(web).getLastLoadedUrl());
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1");
        assertEquals("手机上未安装软件，无法打开此文件！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceBindingChecksItsFormAndBindsThisDeviceToTheAccount() throws Exception {
        // Built without a login, this screen binds this device's id to an account. The binding is
        // checked through DeviceManager before and after.
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        String device = DeviceUtils.getDeviceId(screen);
        assertFalse(DeviceManager.getInstance(screen).check("zhangsan", device));
        // The click handler is called directly with a null view. An empty form stops at the first
        // check, the account field.
        screen.btnBound_OnClickListener(null);
        assertEquals("账号不能为空!", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edt_account)).setText("zhangsan");
        ((EditText) screen.findViewById(R.id.edt_password)).setText("wrong");
        ((EditText) screen.findViewById(R.id.edt_photoNumber)).setText("13800138000");
        ((EditText) screen.findViewById(R.id.edt_applyReason)).setText("换了新手机");
        // The server refuses the wrong password, and the screen stays open for another try.
        screen.btnBound_OnClickListener(null);
        idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.edt_password)).setText("Pass1234");
        // With the right password, the bind request carries the form's reason and the screen
        // finishes. The device then counts as bound for that account only, not for another one.
        screen.btnBound_OnClickListener(null);
        idleUntil(screen::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("换了新手机", server.received("api/device/bind").get(0).getString("ApplyReason"));
        assertTrue(DeviceManager.getInstance(screen).check("zhangsan", device));
        assertFalse(DeviceManager.getInstance(screen).check("lisi", device));
    }
}
