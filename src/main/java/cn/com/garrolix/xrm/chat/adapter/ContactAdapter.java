/*
 * Lists selectable contacts for a ListView with an index bar. Rows show nickname and avatar.
 * Section lookups map each user's header through
 * cn.com.garrolix.contact.ContactAdapter.sectionIndex. Filtering always starts from the full list
 * copied at construction: it matches the lowercased query against nick and username, then swaps
 * the results into the adapter in one notification.
 */
package cn.com.garrolix.xrm.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.garrolix.chat.domain.User;
import cn.com.garrolix.xrm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 可选联系人列表：每行显示头像与昵称（行布局由调用方给出），按首字母分段，可按昵称或账号过滤
 */
public class ContactAdapter extends ArrayAdapter<User> implements SectionIndexer {
    /**
     * The row layout supplied by the caller must contain views with the ids nickname and avatar.
     */
    private final int mResource;
    private final List<User> mAll;
    private final Filter mFilter;

    /**
     * @param filter 过滤方式；为 null 时按昵称或账号包含输入的文字过滤
     */
    public ContactAdapter(Context context, int resource, List<User> users, Filter filter) {
        super(context, resource, users);
        mResource = resource;
        // ArrayAdapter works on the list it is given, and publishResults clears that list. The
        // filter therefore reads from this separate copy, so narrowing and then widening a query
        // brings users back.
        mAll = new ArrayList<>(users);
        mFilter = filter != null ? filter : new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<User> matched = new ArrayList<>();
                // A null constraint becomes an empty query. The default locale is used for
                // lowercasing, and the match itself is left to contact.ContactAdapter.contains.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                for (User user : mAll) {
                    if (cn.com.garrolix.contact.ContactAdapter.contains(user.getNick(), query)
                            || cn.com.garrolix.contact.ContactAdapter.contains(user.getUsername(), query)) {
                        matched.add(user);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Turning off auto-notify keeps clear and addAll from each notifying; the single
                // notifyDataSetChanged updates the list once.
                setNotifyOnChange(false);
                clear();
                addAll((List<User>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and its text and avatar are overwritten for the new position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        User user = getItem(position);
        ((TextView) convertView.findViewById(R.id.nickname)).setText(user.getNick());
        cn.com.garrolix.contact.ContactAdapter.showAvatar((ImageView) convertView.findViewById(R.id.avatar), user.getAvatar());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public Object[] getSections() {
        return cn.com.garrolix.contact.ContactAdapter.SECTIONS;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the first row whose section is at or after the requested one, so a letter with
        // no contacts jumps to the next filled section. If rows 0-2 map to sections 0, 0 and 3,
        // asking for section 2 gives row 2, and section 4 gives 3, the count.
        for (int i = 0; i < getCount(); i++) {
            if (cn.com.garrolix.contact.ContactAdapter.sectionIndex(getItem(i).getHeader()) >= sectionIndex) {
                return i;
            }
        }
        return getCount();
    }

    @Override
    public int getSectionForPosition(int position) {
        // Assumes position is a valid row, since getItem is read directly.
        return cn.com.garrolix.contact.ContactAdapter.sectionIndex(getItem(position).getHeader());
    }
}
