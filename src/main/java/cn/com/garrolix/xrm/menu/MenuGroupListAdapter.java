/*
 * Backs a list in which each row is a menu group: a title and a grid of that group's children
 * built with GridMenuAdapter. The first row uses a different child layout and hides its title bar.
 * Tapping a child opens its URL in NativeWebViewActivity, and the QR icon opens QrCodeActivity.
 * Row views are recycled, and a ViewHolder is kept in each view's tag.
 */
package cn.com.garrolix.xrm.menu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garrolix.corelib.widget.WrappingGridView;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.QrCodeActivity;
import cn.com.garrolix.xrm.app.NativeWebViewActivity;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;

import java.util.List;

public class MenuGroupListAdapter extends BaseAdapter {
    private Context mContext;
    private List<SystemMenuModel> mGroupList;

    public MenuGroupListAdapter(Context context, List<SystemMenuModel> groupList) {
        super();
        this.mContext = context;
        this.mGroupList = groupList;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty one.
        return mGroupList == null ? 0 : mGroupList.size();
    }

    @Override
    public SystemMenuModel getItem(int position) {
        // With a null list this returns null, and getView then returns no view for the row.
        return mGroupList == null ? null : mGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SystemMenuModel menu = getItem(position);
        if (menu == null)
            return null;

        ViewHolder vh = null;
        // A new view is inflated only when there is none to recycle; otherwise the holder cached
        // in the tag is reused.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_application_menugroup_item, null);
            vh.gridMenuGroupList = (WrappingGridView) convertView.findViewById(R.id.gv_menugroup);
            vh.tvMenuGroupTitle = (TextView) convertView.findViewById(R.id.tv_menugroup_title);
            vh.layoutMenuGroupTitle = convertView.findViewById(R.id.layout_menugroup_title);
            vh.im_qrcode = (ImageView) convertView.findViewById(R.id.im_qrcode);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.tvMenuGroupTitle.setText(menu.getSystemMenuName());


        // Listeners are set again on every bind because recycled views keep those of their
        // previous row.
        vh.im_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, QrCodeActivity.class);
                mContext.startActivity(intent);
            }
        });

        // Position 0 uses fragment_application_menu_item and every other row uses
        // fragment_application_menu_item2.
        int layoutId = (position == 0) ? R.layout.fragment_application_menu_item : R.layout.fragment_application_menu_item2;
        GridMenuAdapter gridAdapter = new GridMenuAdapter(mContext, layoutId, menu.getChildren());
        vh.gridMenuGroupList.setAdapter(gridAdapter);
        vh.gridMenuGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // This position is the index within the inner grid, and it shadows the outer row
                // position.
                SystemMenuModel m = menu.getChildren().get(position);
                String url = m.getSystemMenuUrl();

                mContext.startActivity(new Intent(mContext, NativeWebViewActivity.class).putExtra(WebviewChooseUtil.EXTRA_URL, url));

            }
        });

        // Both branches set visibility, because a recycled view may carry the state of another
        // row.
        if (position == 0)
        	vh.layoutMenuGroupTitle.setVisibility(View.GONE);
        else
        	vh.layoutMenuGroupTitle.setVisibility(View.VISIBLE);
        convertView.bringToFront();
        return convertView;
    }


    final class ViewHolder {
        WrappingGridView gridMenuGroupList;
        TextView tvMenuGroupTitle;
        View layoutMenuGroupTitle;
        ImageView im_qrcode;
    }
}
