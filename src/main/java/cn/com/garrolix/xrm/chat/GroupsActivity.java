/*
 * A group list screen backed by an empty string adapter.
 */
package cn.com.garrolix.xrm.chat;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * 群聊列表，仅在聊天系统可用时打开
 */
public class GroupsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no items, so the list is empty until items are added to it.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));
    }
}
