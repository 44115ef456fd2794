/*
 * Turns incoming JSON messages into system notifications. sendMsg parses the text into a MsgInfo
 * and asks getNotificationManager for the manager, which on Android 8.0 and later first makes sure
 * the VIP and mute channels exist. It then posts a notification built by create under the next
 * value of a shared static counter, and the message's channel field picks the channel it goes to.
 * gotoNotificationSet and isNotificationEnabled let callers open the app's notification settings
 * and check whether notifications are allowed.
 */
package cn.com.garrolix.xrm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.List;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.MainActivity;

/**
 * 消息通知工具类，目前用于mqtt消息的通知
 *
 */
public class NotificationUtil {

    /**
     * These ids are looked up through isChannelCreated, so each channel is created only when it is
     * absent. The group key puts every notification built by create into one group.
     */
    private static final String CHANNEL_VIP = "mqttVIPMsgChannel";
    private static final String CHANNEL_MUTE = "mqttMuteMsgChannel";
    private static final String GROUP_VIP = "groupVIP";

    private static AudioAttributes AUDIO_ATTRIBUTES_SPEECH;
    /**
     * The post-increment in sendMsg hands out 1, 2, 3 and so on for the life of the process. After
     * a process restart, numbering begins at 1 again.
     */
    private static int id = 1;  //通过id不断升级，防止通知被替换掉

    public void sendMsg(Context context, String object, String path) {
        try {
            // Only Msg and Channel of the parsed object are read. Any exception here or below is
            // caught and printed, and nothing is posted; this includes malformed JSON or a null
            // parse result, which fails at getMsg.
            MsgInfo msgInfo = JsonUtils.parseObject(object, MsgInfo.class);
            NotificationManager manager = getNotificationManager(context, path);
            if (manager != null) {
                // id++ posts with the current value and then advances the counter.
                manager.notify(id++, create(context, msgInfo.getMsg(),msgInfo.getChannel()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the notification service is unavailable. The sound path matters only
     * when the VIP channel is first created; once it exists, a different path passed later has no
     * effect on it.
     */
    private NotificationManager getNotificationManager(Context context, String vipMsgSoundPath) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }

        if (vipMsgSoundPath == null || "".equals(vipMsgSoundPath)) {
            vipMsgSoundPath = "android.resource://" + context.getPackageName() + "/" + R.raw.vip;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0为NotificationChannel,需要创建channel,创建后channel不能通过代码修改
            String channelId = CHANNEL_VIP;

            if (!isChannelCreated(manager,channelId)) {
                String id = CHANNEL_VIP;
                String name = "VIP工单通知推送";
                // Default importance lets the channel play its sound, unlike the mute channel
                // below.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription("开启可接收到VIP消息的通知推送");

                // 配置通知渠道的属性
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // 设置通知出现时的声音
                if(AUDIO_ATTRIBUTES_SPEECH == null){
                    // The speech-type attributes are built once and kept in a static field for
                    // reuse.
                    AUDIO_ATTRIBUTES_SPEECH = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                }
                channel.setSound(Uri.parse(vipMsgSoundPath), AUDIO_ATTRIBUTES_SPEECH);
                manager.createNotificationChannel(channel);
            }

            String muteChannelId = CHANNEL_MUTE;
            if (!isChannelCreated(manager, muteChannelId)) {
                String id = CHANNEL_MUTE;
                String name = "静默消息推送";
                // Low importance shows the notification without sound, which is what separates
                // this channel from the VIP one.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription("夜间静默消息，无提示语音");
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
        }
        return manager;
    }

    /**
     * Linear search of the app's existing channels by id. getNotificationChannels exists only from
     * API 26, so callers must guard for Android 8.0 or later, as getNotificationManager does.
     */
    public boolean isChannelCreated(NotificationManager manager, String channelId) {
        List<NotificationChannel> notificationChannels = manager.getNotificationChannels();
        for (NotificationChannel channel:notificationChannels){
            if(channel.getId().equals(channelId)){
                return true;
            }
        }
        return false;

    }

    /**
     * channelId is whatever the message carried. Below Android 8.0 it is ignored and the builder
     * has no channel.
     */
    private Notification create(Context context, String msg, String channelId) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = null;
        // From API 31, apps targeting that level must state a PendingIntent's mutability, so
        // FLAG_IMMUTABLE is passed there; older releases get no flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(msg);
        bigTextStyle.setBigContentTitle("VIP用户接单提醒");

        builder.setSmallIcon(R.drawable.ic_logo)
                //默认震动和默认声音，出现通知的默认行为
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent)
                //设置通知分组
                .setGroup(GROUP_VIP)
                .setContentText(msg)
        ;
        Notification notification = builder.build();
        // Plain assignment replaces whatever flags build() set, so only these three remain on the
        // notification.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;//闪灯，只提示一次，点击后关闭
        return notification;
    }

    /**
     * Opens the app's notification settings screen. From Lollipop to 7.1 the package and uid go in
     * the extras app_package and app_uid; before Lollipop the general app details page is opened
     * instead.
     */
    public void gotoNotificationSet(Context context) {
        Intent localIntent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra("app_package",context.getPackageName());
            localIntent.putExtra("app_uid",context.getApplicationInfo().uid);
        }else{
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets the screen be started from a context that is not an Activity.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(localIntent);
    }

    public boolean isNotificationEnabled(Context context){
        // Starts as true, so if the compat check throws, callers are told notifications are
        // enabled.
        boolean ret = true;
        try{
            ret = NotificationManagerCompat.from(context).areNotificationsEnabled();
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Holds the parsed message; sendMsg reads Msg as the notification text and Channel as the
     * channel id.
     */
    static class MsgInfo {
        private String Topic;
        private String Msg;
        private String Channel;

        public String getTopic() {
            return Topic;
        }

        public void setTopic(String topic) {
            Topic = topic;
        }

        public String getMsg() {
            return Msg;
        }

        public void setMsg(String msg) {
            Msg = msg;
        }

        public String getChannel() {
            return Channel;
        }

        public void setChannel(String channel) {
            Channel = channel;
        }
    }
}
