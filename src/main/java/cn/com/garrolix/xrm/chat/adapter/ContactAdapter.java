package cn.com.garrolix.xrm.chat.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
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

/**
 * 可选联系人列表：每行显示头像与昵称（行布局由调用方给出），按首字母分段，可按昵称或账号过滤
 */
public class ContactAdapter extends ArrayAdapter<User> implements SectionIndexer {
    private static final String[] SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split("");

    private final int mResource;
    private final List<User> mAll;
    private final Filter mFilter;

    /**
     * @param filter 过滤方式；为 null 时按昵称或账号包含输入的文字过滤
     */
    public ContactAdapter(Context context, int resource, List<User> users, Filter filter) {
        super(context, resource, users);
        mResource = resource;
        mAll = new ArrayList<>(users);
        mFilter = filter != null ? filter : new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<User> matched = new ArrayList<>();
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                for (User user : mAll) {
                    if (contains(user.getNick(), query) || contains(user.getUsername(), query)) {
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
                setNotifyOnChange(false);
                clear();
                addAll((List<User>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase().contains(query);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        User user = getItem(position);
        ((TextView) convertView.findViewById(R.id.nickname)).setText(user.getNick());
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        byte[] bytes = user.getAvatar();
        if (bytes != null && bytes.length > 0) {
            avatar.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            avatar.setImageResource(R.drawable.default_avatar);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private static int sectionOf(User user) {
        String header = user.getHeader();
        for (int i = 0; header != null && i < SECTIONS.length - 1; i++) {
            if (SECTIONS[i].equals(header)) {
                return i;
            }
        }
        return SECTIONS.length - 1;
    }

    @Override
    public Object[] getSections() {
        return SECTIONS;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            if (sectionOf(getItem(i)) >= sectionIndex) {
                return i;
            }
        }
        return getCount();
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionOf(getItem(position));
    }
}
