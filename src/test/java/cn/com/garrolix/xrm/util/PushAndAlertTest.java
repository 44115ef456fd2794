/*
 * Robolectric tests of the two ways alerts reach the logged-in user: an opened JPush notification,
 * and MQTT messages on the user's topic that become system notifications. The JPush test follows
 * the intents started first by the open callback and then by MainActivity, and it relies on the
 * stubbed SDK's process-wide stopped flag and alias. The MQTT tests store a local broker's URI
 * under MQTTUtil.CONFIG_SERVER_URI before loginAs, publish until a notification is recorded, and
 * clean up in finally. The last test calls NotificationUtil.sendMsg directly.
 */
package cn.com.garrolix.xrm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.app.MainActivity;
import cn.com.garrolix.xrm.app.NativeWebViewActivity;
import cn.com.garrolix.xrm.util.jpush.MyJPushMessageService;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import xrmserver.Broker;

@RunWith(RobolectricTestRunner.class)
public class PushAndAlertTest extends ServerTestCase {

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * manager() is the framework service, used for channel lookups; its Robolectric shadow keeps
     * every posted notification and created channel for the assertions.
     */
    private static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Publishes the alert on the user's topic until the app has shown a notification. */
    private static void publishUntilShown(MqttClient publisher, String alert) throws Exception {
        // MqttMessage is not retained by default, so the broker does not keep a message published
        // before the app has subscribed; publishing again each round, with 200 ms for delivery,
        // avoids depending on when the subscription lands.
        idleUntil(() -> {
            publisher.publish("zhangsan", new MqttMessage(alert.getBytes(StandardCharsets.UTF_8)));
            Thread.sleep(200);
            return !notifications().getAllNotifications().isEmpty();
        });
    }

    @Test
    public void anOpenedPushNotificationLeadsToTheMessageDetailPage() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, loginAs("zhangsan", "Pass1234")).setup();
        // The stub reports push as stopped until init runs, so this proves that setup initialised
        // push and left it running.
        assertTrue(!JPushInterface.isPushStopped(controller.get()));
        // Runs the main-looper work queued during setup, for up to 10 seconds, before the alias
        // and registration are checked.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The alias is the user id with its hyphens removed, lowercased: id AB12-CD34 gives
        // ab12cd34. The stub ignores the sequence 10001.
        assertEquals(CurrentUser.getInstance().getId().replace("-", "").toLowerCase(),
                JPushInterface.getAlias(controller.get(), 10001));
        assertTrue(SystemUserModel.isJPushRegistered(CurrentUser.getInstance().getId()));

        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = "{\"id\":\"MSG-42\"}";
        MyJPushMessageService service = Robolectric.buildService(MyJPushMessageService.class).create().get();
        service.onNotifyMessageOpened(service, message);
        // Opening starts MainActivity again, not the detail page; the service started it, so it is
        // read from the application's shadow.
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The id arrives lowercased: MSG-42 in the extras JSON, msg-42 in the toMessage extra and
        // in the detail URL.
        assertEquals("msg-42", opened.getStringExtra("toMessage"));

        // Handing the intent to the running MainActivity starts NativeWebViewActivity, so that
        // activity's shadow holds the next started intent.
        controller.newIntent(opened);
        Intent detail = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NativeWebViewActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("extra.url").endsWith("/www/v2/index.html#/message/detail/msg-42/1"));

        // Destroying MainActivity is expected to call stopPush, which the stub's flag then
        // reports.
        controller.destroy();
        assertTrue(JPushInterface.isPushStopped(controller.get()));
    }

    @Test
    public void aMessageOnTheUsersTopicBecomesANotificationOnItsChannel() throws Exception {
        Broker broker = new Broker().start();
        try {
            new ConfigurationManager(RuntimeEnvironment.getApplication()).putString(MQTTUtil.CONFIG_SERVER_URI, broker.uri());
            loginAs("zhangsan", "Pass1234");
            MqttClient publisher = new MqttClient(broker.uri(), "server-side", new MemoryPersistence());
            publisher.connect();
            String alert = "{\"Topic\":\"zhangsan\",\"Msg\":\"VIP客户张女士的空调维修工单\",\"Channel\":\"mqttVIPMsgChannel\"}";
            publishUntilShown(publisher, alert);
            publisher.disconnect();
            Notification shown = notifications().getAllNotifications().get(0);
            assertEquals("mqttVIPMsgChannel", shown.getChannelId());
            assertEquals("VIP客户张女士的空调维修工单", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(MainActivity.class.getName(),
                    Shadows.shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            // The channel's sound is a resource URI inside the app's own package.
            assertTrue(manager().getNotificationChannel("mqttVIPMsgChannel").getSound().toString()
                    .startsWith("android.resource://cn.com.garrolix.xrm/"));
        } finally {
            // In finally, so MQTTUtil is released and the broker stopped even when publishing or
            // an assertion fails.
            new MQTTUtil().ReleaseResource();
            broker.stop();
        }
    }

    @Test
    public void aBrokerThatComesUpLaterIsReachedOnALaterTry() throws Exception {
        int port = Broker.freePort();
        new ConfigurationManager(RuntimeEnvironment.getApplication()).putString(MQTTUtil.CONFIG_SERVER_URI, "tcp://127.0.0.1:" + port);
        loginAs("zhangsan", "Pass1234");
        // Nothing listens yet: the first connect fails.
        idleUntil(() -> false, 2000);
        // The broker starts on the very port already stored in the configuration, so the app can
        // reach it only by trying again after its failed first connect.
        Broker broker = new Broker().start(port);
        try {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            MqttClient publisher = new MqttClient(broker.uri(), "server-side", new MemoryPersistence());
            publisher.connect();
            String alert = "{\"Topic\":\"zhangsan\",\"Msg\":\"新工单\",\"Channel\":\"mqttVIPMsgChannel\"}";
            publishUntilShown(publisher, alert);
            publisher.disconnect();
            assertEquals("新工单", notifications().getAllNotifications().get(0).extras
                    .getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            new MQTTUtil().ReleaseResource();
            broker.stop();
        }
    }

    @Test
    public void aMessageOutsideTheTwoChannelsIsPostedWhereTheSystemDropsIt() {
        Context context = RuntimeEnvironment.getApplication();
        new NotificationUtil().sendMsg(context, "{\"Msg\":\"夜间消息\",\"Channel\":\"nightChannel\"}", "");
        new NotificationUtil().sendMsg(context, "{\"Msg\":\"无渠道消息\"}", "");
        new NotificationUtil().sendMsg(context, "not json", "");

        // No channel is created for an unknown name: the count stays at two, and nightChannel is
        // not among the channels.
        assertEquals(2, notifications().getNotificationChannels().size());
        assertNull(manager().getNotificationChannel("nightChannel"));
        // Three sends give two notifications: the unknown channel name is kept, a message without
        // Channel gets a null channel id, and text that isn't JSON posts nothing.
        assertEquals(2, notifications().getAllNotifications().size());
        assertEquals("nightChannel", notifications().getAllNotifications().get(0).getChannelId());
        assertNull(notifications().getAllNotifications().get(1).getChannelId());
    }
}
