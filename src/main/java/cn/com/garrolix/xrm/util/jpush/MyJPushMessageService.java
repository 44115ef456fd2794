/*
 * Receives JPush callbacks. When the user taps a notification, it parses the notification's extras
 * as JSON and takes the "id" field. It lowercases that id and starts MainActivity in a new task
 * with the id under the "toMessage" extra. Dismissal and registration callbacks only defer to the
 * base class.
 */
package cn.com.garrolix.xrm.util.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.garrolix.xrm.app.MainActivity;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushMessageService extends JPushMessageService {
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Bundle data = new Bundle();
        data.putString("cn.jpush.android.TITLE", customMessage.title);
        data.putString("cn.jpush.android.EXTRA", customMessage.extra);
        data.putString("cn.jpush.android.MESSAGE", customMessage.message);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage pushMessage) {

        // The base handler runs before the app starts its own activity.
        super.onNotifyMessageOpened(context, pushMessage);
        try {
            // Any of these throws JSONException, which is printed and leaves no activity started:
            // extras that are null or not JSON, or extras without a string-convertible "id" key.
            JSONObject result = new JSONObject(pushMessage.notificationExtras);
            String id = result.getString("id");
            Intent intent = new Intent(context, MainActivity.class);
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("toMessage", id.toLowerCase());
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage pushMessage) {

        super.onNotifyMessageDismiss(context, pushMessage);

    }

    @Override
    public void onRegister(Context context, String registrationID) {

        super.onRegister(context, registrationID);
    }

}
