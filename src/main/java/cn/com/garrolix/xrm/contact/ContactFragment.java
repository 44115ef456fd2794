/*
 * Lists the current user's contacts with a letter sidebar, a live search box and, when chat is
 * supported, a group-chat header row. onViewCreated wires the views. onActivityCreated then builds
 * the adapter over the shared mContactDataSource list and loads local contacts on a background
 * task, attaching the adapter once they are loaded. It also starts a contact and avatar sync
 * through ContactManager, and when that sync reports a change the list is reloaded and the adapter
 * is notified. Tapping a contact opens ContactDetailsActivity with its code.
 */
package cn.com.garrolix.xrm.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.garrolix.chat.RTChatConfig;
import cn.com.garrolix.contact.Contact;
import cn.com.garrolix.contact.ContactAdapter;
import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.widget.Sidebar;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.chat.GroupsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class ContactFragment extends Fragment {

    private ListView lstContacts;

    private EditText edtQuery;
    /**
     * Number of header rows ahead of the contacts in the ListView: 0 normally, 1 once the
     * group-chat header is added.
     */
    private int mContactIndex = 0;

    /**
     * List shared with mContactAdapter; it is refilled in place with clear then addAll and never
     * reassigned, so the adapter keeps seeing the same list.
     */
    private List<Contact> mContactDataSource = new ArrayList<Contact>();
    private ContactAdapter mContactAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lstContacts = (ListView) view.findViewById(R.id.lst_contact_list);
        Sidebar btnSpread = (Sidebar) view.findViewById(R.id.sidebar_contact_character);
        edtQuery = (EditText) view.findViewById(R.id.query);
        ImageButton buttonClear = (ImageButton) view.findViewById(R.id.search_clear);

        lstContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header rows, so the offset is subtracted. With the
                // group-chat header present, tapping position 3 selects adapter item 2.
                Contact selectedContact = (Contact) mContactAdapter.getItem(position - mContactIndex);
                gotoContactDetailsActivity(selectedContact.getCode());
            }
        });

        btnSpread.setListView(lstContacts);
        TextView txtCharacter = (TextView) view.findViewById(R.id.txt_contact_character);
        btnSpread.setHintTextView(txtCharacter);

        // 搜索框
        edtQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is attached only after local contacts finish loading in the
                // background, so typing before then does nothing.
                if (lstContacts.getAdapter() == null) {
                    return;
                }

                ListAdapter adapter = lstContacts.getAdapter();
                // Once a header view is added, ListView wraps the adapter in a
                // HeaderViewListAdapter, so the ContactAdapter must be unwrapped to reach its
                // filter.
                if (adapter instanceof HeaderViewListAdapter) {
                    ((ContactAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter()).getFilter().filter(s);
                } else {
                    ((ContactAdapter) adapter).getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏输入键盘
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the window isn't already in the hidden state
                // and a view holds focus, since hiding needs that view's window token.
                if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getActivity().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Clearing the text fires the watcher above with an empty query, which resets the
                // filter.
                edtQuery.getText().clear();
            }
        });

        // The header is added here, before bindLocalContacts sets the adapter, and mContactIndex
        // is raised to 1 to match so item clicks stay aligned.
        if (RTChatConfig.getInstance().isSupport()){
            View viewGroupchat = generateGroupchatView();
            lstContacts.addHeaderView(viewGroupchat);
            mContactIndex = 1;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // 创建适配器
            mContactAdapter = new ContactAdapter(getActivity(), mContactDataSource);

            // 绑定本地联系人
            bindLocalContacts();

            // 同步联系人数据
            refresh();
        } catch (Exception e) {
            // Failures while building the adapter or starting the tasks land here; errors inside
            // the background tasks are reported by their own fail callbacks.
            processException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 绑定本地联系人
     */
    private void bindLocalContacts() {
        // The Callable runs off the main thread, while AndroidDeferredManager delivers done and
        // fail on the UI thread. The list is therefore filled in the background and attached to
        // the ListView on the UI thread.
        new AndroidDeferredManager().when(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                loadAllLocalContacts();

                return null;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                lstContacts.setAdapter(mContactAdapter);
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                processException(result);
            }
        });
    }

    /**
     * 同步联系人相关数据
     */
    public void refresh() {
        new AndroidDeferredManager().when(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // 同步联系人
                boolean isContactChanged = ContactManager.getInstance(getActivity()).syncContacts();

                // 同步头像
                boolean isAvatarChanged = ContactManager.getInstance(getActivity()).syncAvatars();

                // Both syncs run before the results are combined, so the avatar sync always runs.
                // For example, unchanged contacts with changed avatars give true and trigger a
                // reload.
                return isContactChanged || isAvatarChanged;
            }
        }).done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean isChanged) {
                // With nothing changed, the list loaded by bindLocalContacts is kept as it is.
                if (!isChanged) {
                    return;
                }

                List<Contact> contactList = Contact.loadAll(CurrentUser.getInstance().getId());
                mContactDataSource.clear();
                mContactDataSource.addAll(contactList);
                // The attached list was modified, so the adapter is told to redraw.
                mContactAdapter.notifyDataSetChanged();
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                processException(result);
            }
        });
    }

    /**
     * 加载所有本地联系人数据
     */
    private void loadAllLocalContacts() {
        List<Contact> contactList = Contact.loadAll(CurrentUser.getInstance().getId());
        mContactDataSource.clear();
        mContactDataSource.addAll(contactList);
    }


    /**
     * 群聊
     *
     * @return group chat view
     */
    private View generateGroupchatView(){
        // Inflated with a null parent because the view becomes a ListView header, not a child of a
        // container.
        View viewPersonal = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_item_system, null);
        TextView txtName = (TextView) viewPersonal.findViewById(R.id.txt_name);
        ImageView imgAvatar = (ImageView) viewPersonal.findViewById(R.id.img_avatar);

        txtName.setText("群聊");
        imgAvatar.setImageResource(R.drawable.avatar_groupchat);

        final View viewTemp = viewPersonal;
        viewTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), GroupsActivity.class));
            }
        });

        return viewPersonal;
    }

    /**
     * 异常处理方法
     *
     * @param e 发生的异常
     */
    private void processException(Throwable e) {
        ((BaseActivity) getActivity()).processException(e);
    }

    /**
     * 启动新窗口展示联系人的具体信息
     *
     * @param contactUsername 联系人
     */
    private void gotoContactDetailsActivity(String contactUsername) {
        // Passes the contact code under EXTRA_USERNAME, which ContactDetailsActivity resolves back
        // to a Contact.
        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
        intent.putExtra(ContactDetailsActivity.EXTRA_USERNAME, contactUsername);

        getActivity().startActivity(intent);
    }
}
