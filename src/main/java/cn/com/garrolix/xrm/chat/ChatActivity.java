/*
 * A placeholder chat screen that only shows the contact's nick and id from the Intent extras as
 * its whole content.
 */
package cn.com.garrolix.xrm.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 与一位联系人的聊天页（extras "userId" 与 "userNick"），仅在聊天系统可用时打开
 */
public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        // String concatenation turns a missing extra into the text "null" instead of failing.
        title.setText(getIntent().getStringExtra("userNick") + "（" + getIntent().getStringExtra("userId") + "）");
        setContentView(title);
    }
}
