/*
 * Lets the user pick contacts from the contact store and hands the picked ones back to the calling
 * activity. onCreate turns every Contact into a User, shows them in a checkable, filterable list
 * with a sidebar, and wires a search box, a horizontal strip of picked contacts and a save button.
 * A row click and a checkbox click both add or remove the contact in pickedContacts, the list that
 * both adapters share, then refresh the strip and the count on the save button. Contacts whose
 * usernames arrive in EXTRA_EXISTING_CONTACTS are shown checked and disabled, so they can never
 * enter pickedContacts. Save returns pickedContacts with RESULT_OK.
 */
package cn.com.garrolix.xrm.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.garrolix.chat.domain.User;
import cn.com.garrolix.contact.Contact;
import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.widget.HorizontalListView;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.chat.adapter.ContactAdapter;
import cn.com.garrolix.corelib.widget.Sidebar;

import java.util.ArrayList;
import java.util.List;

public class PickContactsActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Key of a string ArrayList of usernames already taken; their rows stay checked and cannot be
     * toggled.
     */
    public static final String EXTRA_EXISTING_CONTACTS = "extra.existing.contacts";
    /**
     * Key under which onClick puts pickedContacts as a parcelable ArrayList in the result intent.
     */
    public static final String EXTRA_PICKED_CONTACTS = "extra.picked.contacts";
    /**
     * Key of a boolean extra read into isSingleChoice, false when absent.
     */
    public static final String EXTRA_BOOLEAN_SINGLE_CHOICE = "extra.mode.single.choice";

    /** 被邀请的联系人列表 */
    private ArrayList<User> pickedContacts = new ArrayList<User>();
    /** 被邀请的联系人列表 */
    private ContactPickedAdapter pickedAdapter;
    /**
     * Its label shows the number of picked contacts, and a click on it returns the result.
     */
    private Button btn_save;
    private ImageButton clearSearch;
    private EditText query;
    /**
     * Read by the search watcher, which hides it while a query is typed.
     */
    private Sidebar sidebar;

    // 联系人列表
    private ContactToPickAdapter toPickAdapter;

    // 已存在的联系人
    private List<String> existingContacts;

    /**
     * 是否是单选模式
     */
    private boolean isSingleChoice;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_pick_contacts;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        isSingleChoice = getIntent()
                .getBooleanExtra(EXTRA_BOOLEAN_SINGLE_CHOICE, false);
        // A missing extra becomes an empty list, so later contains checks run without a null
        // guard.
        existingContacts = getIntent().getStringArrayListExtra(EXTRA_EXISTING_CONTACTS);
        if (null == existingContacts) {
            existingContacts = new ArrayList<String>();
        }
        // Each Contact maps to a User: code to username, name to nick, avatar bytes to avatar, and
        // the upper-cased first pinyin letter to header, so pinyin "zhang" gives header "Z"; the
        // header stays unset when StringUtils reports the pinyin null or empty.
        List<Contact> contacts = ContactManager.getInstance(this).getAllContacts();
        List<User> users = new ArrayList<User>();
        for (Contact contact : contacts) {
            User user = new User();
            user.setUsername(contact.getCode());
            user.setNick(contact.getName());
            user.setAvatar(contact.getAvatar());
            if (!StringUtils.isNullOrEmpty(contact.getPinYin())) {
                user.setHeader(contact.getPinYin().substring(0, 1).toUpperCase());
            }
            users.add(user);
        }
        ListView toPickList = (ListView) findViewById(R.id.lv_topick_contacts);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(toPickList);
        toPickAdapter = new ContactToPickAdapter(this, R.layout.row_contact_with_checkbox,
                users);
        toPickList.setAdapter(toPickAdapter);
        Sidebar sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(toPickList);
        toPickList.setOnItemClickListener(this);

        HorizontalListView pickedList = (HorizontalListView) findViewById(R.id.lv_picked_contacts);
        pickedAdapter = new ContactPickedAdapter(this,
                R.layout.activity_pick_contact_picked_item);
        pickedList.setAdapter(pickedAdapter);

        query = (EditText) findViewById(R.id.query);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters the list to pick from.
                toPickAdapter.getFilter().filter(s);
                // The clear button becomes INVISIBLE rather than GONE on an empty query, so it
                // keeps its space in the layout.
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                    if (PickContactsActivity.this.sidebar != null) {
                        PickContactsActivity.this.sidebar.setVisibility(View.GONE);
                    }
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                    if (PickContactsActivity.this.sidebar != null) {
                        PickContactsActivity.this.sidebar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Hides the keyboard unless the window's soft input mode is the hidden state, then clears
        // the text, which through the watcher resets the filter, the clear button and the sidebar.
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                query.getText().clear();
            }
        });

        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
    }

    /**
     * A click on the row body comes here; a click on the checkbox itself goes to the listener set
     * in ContactToPickAdapter.getView, which applies the same add or remove logic.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int viewId = adapterView.getId();
        if (viewId == R.id.lv_topick_contacts) {// 点击联系人
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // 更新checkbox状态（已邀请的联系人不可更改）
            if (checkBox.isEnabled()) {
                checkBox.toggle();
            }
            final User contact = toPickAdapter.getItem(position);

            if (checkBox.isEnabled()) {// 选择的是没有选择的部分
                if (checkBox.isChecked()) {
                    // The contains check, which relies on User.equals, keeps pickedContacts free
                    // of duplicates.
                    if (!pickedContacts.contains(contact)) {
                        pickedContacts.add(contact);
                        pickedAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (pickedContacts.contains(contact)) {
                        pickedContacts.remove(contact);
                        pickedAdapter.notifyDataSetChanged();
                    }
                }
                // With three contacts picked, the label reads "确定(3)".
                btn_save.setText("确定" + "(" + String.valueOf(pickedContacts.size()) + ")");
            }
        }
    }

    /**
     * Finishes without calling setResult, so the caller gets the canceled result.
     */
    public void back(View view) {
        finish();
    }

    /**
     * btn_save is the only view that registers this activity as its click listener here. If
     * nothing was picked, an empty list is returned.
     */
    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        // This call compiles only because User is Parcelable; the picked users are packed into the
        // intent.
        result.putParcelableArrayListExtra(EXTRA_PICKED_CONTACTS, pickedContacts);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Caches the avatar and nickname views of a picked-item row, so a reused row skips the
     * findViewById calls.
     */
    private static class ViewHolder {
        private ImageView mAvatar;
        private TextView mNickName;
    }

    /**
     * 已选联系人选项列表
     */
    private class ContactPickedAdapter extends BaseAdapter {
        private int mResource;
        private Context mContext;

        /**
         * Stores only the context and row layout; the items are read from the outer
         * pickedContacts, so every change to that list needs a notifyDataSetChanged call.
         */
        public ContactPickedAdapter(Context context, int resource) {
            super();
            mContext = context;
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                // Inflated with no parent, so the row's own layout params are not applied from a
                // parent.
                convertView = layoutInflater.inflate(mResource, null);
                viewHolder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
                viewHolder.mNickName = (TextView) convertView.findViewById(R.id.nickname);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            User user = pickedContacts.get(position);
            if (null == user) {
                return convertView;
            }
            byte[] avatorBytes = user.getAvatar();
            // A null or empty avatar shows the default drawable; otherwise the bytes are decoded
            // into a bitmap.
            if (avatorBytes == null || avatorBytes.length == 0) {
                viewHolder.mAvatar.setImageResource(R.drawable.default_avatar);
            } else {
                // decodeByteArray returns null for bytes it cannot decode, which leaves the image
                // view empty.
                Bitmap avator = BitmapFactory.decodeByteArray(avatorBytes, 0, avatorBytes.length);
                viewHolder.mAvatar.setImageBitmap(avator);
            }
            viewHolder.mNickName.setText(user.getNick());
            return convertView;
        }

        @Override
        public int getCount() {
            return pickedContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return pickedContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the item id, since the picked list has no stable ids.
            return position;
        }
    }

    /**
     * 可选联系人选项列表
     */
    private class ContactToPickAdapter extends ContactAdapter {
        /**
         * Holds one flag per user given to the constructor, indexed by position; getView sets it
         * true at positions of existing contacts.
         */
        private boolean[] isCheckedArray;

        public ContactToPickAdapter(Context context, int resource, List<User> users) {
            super(context, resource, users, null);
            isCheckedArray = new boolean[users.size()];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row layout given in onCreate must hold a view with id checkbox, because it is
            // cast and used with no null check.
            View view = super.getView(position, convertView, parent);
            final User user = getItem(position);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // Style and enabled state are set again on every bind, because a recycled row may have
            // shown a different contact.
            if (null != existingContacts && existingContacts.contains(user.getUsername())) {// 已经被邀请的联系人
                checkBox.setButtonDrawable(R.drawable.checkbox_bg_gray_selector);// 更新样式
                checkBox.setEnabled(false);// 设置不可用
            } else {// 没有被邀请
                checkBox.setButtonDrawable(R.drawable.checkbox_bg_selector);
                checkBox.setEnabled(true);
            }
            // 选择联系人
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isEnabled()) {// 选择的是没有选择的部分
                        if (checkBox.isChecked()) {
                            if (!pickedContacts.contains(user)) {
                                pickedContacts.add(user);
                                pickedAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if (pickedContacts.contains(user)) {
                                pickedContacts.remove(user);
                                pickedAdapter.notifyDataSetChanged();
                            }
                        }
                        btn_save.setText(
                                "确定" + "(" + String.valueOf(pickedContacts.size()) + ")");
                    }
                }
            });
            // Existing contacts are always shown checked. Other rows show whether pickedContacts
            // holds their contact, because a recycled row keeps the checked state of the contact it
            // showed before. setChecked does not fire the click listener, so this never changes
            // pickedContacts.
            if (existingContacts.contains(user.getUsername())) {
                checkBox.setChecked(true);
                isCheckedArray[position] = true;
            } else {
                checkBox.setChecked(pickedContacts.contains(user));
            }
            return view;
        }
    }
}
