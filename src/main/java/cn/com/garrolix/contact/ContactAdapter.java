/*
 * Backs a contact list view from a list given once at construction, optionally narrowed by a text
 * filter and indexed by the first letter of each contact's pinyin. Every position-based method
 * reads through shown(). Once a filter result is published, counts, rows and section positions all
 * refer to the filtered list until an empty query resets it to the source.
 */
package cn.com.garrolix.contact;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 联系人列表适配器：可按姓名、拼音或账号过滤，按拼音首字母分段
 */
public class ContactAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    /**
     * Section labels A to Z followed by '#'. sectionIndex maps letters to 0..25 and everything
     * else to the last entry.
     */
    public static final String[] SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split("");

    private final Context mContext;
    private final List<Contact> mSource;
    /**
     * Null means no filter is active; only publishResults sets it.
     */
    private List<Contact> mFiltered;

    public ContactAdapter(Context context, List<Contact> contacts) {
        mContext = context;
        mSource = contacts;
    }

    private List<Contact> shown() {
        return mFiltered != null ? mFiltered : mSource;
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public Object getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are inflated only when there is none to recycle. showAvatar below always
        // overwrites the image, so a recycled row never keeps the previous contact's avatar.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_contact_item_system, parent, false);
        }
        Contact contact = shown().get(position);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(contact.getName());
        showAvatar((ImageView) convertView.findViewById(R.id.img_avatar), contact.getAvatar());
        return convertView;
    }

    /**
     * 显示头像，没有时显示默认头像
     */
    public static void showAvatar(ImageView view, byte[] avatar) {
        if (avatar != null && avatar.length > 0) {
            view.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
        } else {
            view.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * 首字母（拼音或索引字母）所在的分段，不是 A-Z 时为 #
     */
    public static int sectionIndex(String letters) {
        // Null or empty text is treated as '#'. Example: "zhang" gives 'Z', index 25, while "3d"
        // falls to the last index.
        char c = letters == null || letters.isEmpty() ? '#' : Character.toUpperCase(letters.charAt(0));
        return c >= 'A' && c <= 'Z' ? c - 'A' : SECTIONS.length - 1;
    }

    @Override
    public Object[] getSections() {
        return SECTIONS;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        List<Contact> contacts = shown();
        for (int i = 0; i < contacts.size(); i++) {
            // Returns the first row whose section is at or after the requested one, so tapping a
            // letter with no contacts jumps to the next letter that has some. This holds only
            // while rows are in pinyin order.
            if (sectionIndex(contacts.get(i).getPinYin()) >= sectionIndex) {
                return i;
            }
        }
        // No row is at or after the section, so the position just past the end is returned.
        return contacts.size();
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndex(shown().get(position).getPinYin());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty query publishes null, which makes shown() fall back to the full source
                // list.
                if (constraint == null || constraint.length() == 0) {
                    results.values = null;
                    return results;
                }
                // Lower-cased once here because contains() lower-cases only the value side.
                String query = constraint.toString().toLowerCase(Locale.getDefault());
                List<Contact> matched = new ArrayList<>();
                // performFiltering runs on a worker thread, so it iterates over a copy of the
                // source list.
                for (Contact contact : new ArrayList<>(mSource)) {
                    if (contains(contact.getName(), query) || contains(contact.getPinYin(), query)
                            || contains(contact.getCode(), query)) {
                        matched.add(contact);
                    }
                }
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; the list reference is swapped before notifying so
                // getCount and getView read the new list.
                mFiltered = (List<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * 文字是否包含（已转为小写的）查询内容
     */
    public static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }
}
