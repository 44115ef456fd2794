/*
 * Shows one contact's details and offers dial and chat actions. onCreate looks up the contact by
 * the code in the EXTRA_USERNAME extra, and only then sets up the layout named by getLayoutResId.
 * initViews fills the fields from that contact, and onClick sends the two buttons to the chat
 * screen or the dialer.
 */
package cn.com.garrolix.xrm.contact;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garrolix.chat.RTChatConfig;
import cn.com.garrolix.contact.Contact;
import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.chat.ChatActivity;

public class ContactDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the intent extra that holds the contact code passed to
     * ContactManager.getContactByCode.
     */
    public static final String EXTRA_USERNAME = "extra.contact.username";

    private Contact mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // 获取当前用户Id
            CurrentUser.getInstance().getId();
            String username = getIntent().getStringExtra(EXTRA_USERNAME);
            mContact = ContactManager.getInstance(this).getContactByCode(username);

            setContentView();
        } catch (Exception e) {
            // Failures in the lookup or the layout setup go to the base activity's handler instead
            // of propagating.
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contact_details;
    }

    @Override
    protected void initViews() {
        ImageView imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        TextView txtName = (TextView) findViewById(R.id.txt_name);
        TextView txtPosition = (TextView) findViewById(R.id.txt_position);
        TextView txtBuName = (TextView) findViewById(R.id.txt_bu_name);
        TextView txtTelephone = (TextView) findViewById(R.id.txt_telephone);
        TextView txtEmail = (TextView) findViewById(R.id.txt_email);
        ImageView btnChat = (ImageView) findViewById(R.id.btn_chat);
        ImageView btnCall = (ImageView) findViewById(R.id.btn_call);

        // 为头像字段赋值
        byte[] avatarData = mContact.getAvatar();
        // The bytes are decoded only when present; otherwise the layout's default image stays.
        if (avatarData != null && avatarData.length > 0) {
            imgAvatar.setImageBitmap(BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length));
        }

        String position = mContact.getPosition();
        // A null or empty position is shown as a dash.
        txtPosition.setText(StringUtils.isNullOrEmpty(position) ? "-" : position);
        txtName.setText(mContact.getName());
        txtBuName.setText(mContact.getBusinessName());
        txtTelephone.setText(mContact.getTelephone());
        txtEmail.setText(mContact.getEmailAddress());

        btnChat.setOnClickListener(this);
        btnCall.setOnClickListener(this);

        // 无联系方式时隐藏功能
        if (StringUtils.isNullOrEmpty(mContact.getTelephone())){
            // With no phone number the dial button is GONE, so it takes no space and can't be
            // tapped.
            btnCall.setVisibility(View.GONE);
        }
        // 聊天系统不可用时隐藏
        if (!RTChatConfig.getInstance().isSupport()){
            btnChat.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_chat) {
            gotoChatActivity();
        } else if (v.getId() == R.id.btn_call) {
            // ACTION_DIAL only fills in the number; the user still places the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mContact.getTelephone())));
        }
    }

    private void gotoChatActivity() {
        // Finishing first means that going back from the chat does not return to this screen.
        finish();

        Intent intent = new Intent(this, ChatActivity.class);
        // The chat is keyed by the contact's code, with the contact's name as the nickname.
        intent.putExtra("userId", mContact.getCode());
        intent.putExtra("userNick", mContact.getName());
        startActivity(intent);
    }
}
