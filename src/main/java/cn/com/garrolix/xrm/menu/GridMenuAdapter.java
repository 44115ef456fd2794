/*
 * Adapter that fills a grid of menu cells from a list of SystemMenuModel, inflating each cell from
 * the layout resource passed to the constructor. Each cell loads its icon with Picasso from
 * <server>/api/PortalMenu/<menuId>/icon, shows the menu name, and shows the badge image only when
 * the badge count is positive. The server address is read once when the adapter is built. A null
 * list behaves as an empty grid.
 */
package cn.com.garrolix.xrm.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;

import com.squareup.picasso.Picasso;

import java.util.List;

public class GridMenuAdapter extends BaseAdapter{
    Context mContext;
    int mResId;
    List<SystemMenuModel> mList;
    /**
     * Captured only in the constructor; a change to the stored server address is not seen until a
     * new adapter is created.
     */
    String mBaserUrl;

    public GridMenuAdapter(Context context, int resId, List<SystemMenuModel> list) {
        mContext= context;
        mList = list;
        mResId = resId;
        mBaserUrl = AppUtils.getServerUrl(mContext);
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public SystemMenuModel getItem(int position) {
        // With a non-null list, position must lie between 0 and size-1.
        return mList == null ? null : mList.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SystemMenuModel item = getItem(position);

        // Returns no view when the list is null or holds a null entry at this position.
        if (item == null)
            return null;

        ViewHolder holder;
        View view;
        // A new cell is inflated only when no recycled view is offered; the holder in the view's
        // tag saves repeated findViewById lookups on reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(mResId, null);
            holder.menuIcon = (ImageView) view.findViewById(R.id.menu_icon);
            holder.txtContent = (TextView) view.findViewById(R.id.menu_content);
            holder.imgBadge = (ImageView) view.findViewById(R.id.menu_badge);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // 显示图标
        String iconUrl = mBaserUrl + "api/PortalMenu/" + item.getSystemMenuId() + "/icon";
        Picasso.with(mContext).load(iconUrl).into(holder.menuIcon);

        holder.txtContent.setText(item.getSystemMenuName());
        // Visibility is set in both branches because a recycled cell keeps whatever state the
        // previous item left on it.
        if (item.getSystemMenuBadge() > 0) {
            // 显示小图标
            holder.imgBadge.setVisibility(View.VISIBLE);
        } else {
            holder.imgBadge.setVisibility(View.GONE);
        }

        return view;

    }

    final class ViewHolder {
        ImageView menuIcon;
        TextView txtContent;
        ImageView imgBadge;
    }
}
