/*
 * Shows one list row per MessageModel with avatar, sender name, time, content and an unread badge.
 * Each row resolves its sender by source: 1 reads a locally stored MessageTypeModel, and 2 tries a
 * chat group by name and then a contact by code. Row views are recycled through a ViewHolder kept
 * in the view's tag.
 */
package cn.com.garrolix.xrm.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garrolix.chat.RTGroup;
import cn.com.garrolix.chat.RTGroupManager;
import cn.com.garrolix.contact.Contact;
import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.utils.BitmapUtils;
import cn.com.garrolix.corelib.utils.DateUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.xrm.R;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * getCount and getItem treat a null list as empty.
	 */
	private List<MessageModel> mMessages;

	public MessageAdapter(Context context, List<MessageModel> messages) {
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mMessages = messages;
	}

	@Override
	public int getCount() {
		return mMessages == null ? 0 : mMessages.size();
	}

	@Override
	public int getItemViewType(int position) {
		MessageModel msg = (MessageModel) getItem(position);
		// Type 1 is a source-1 message with a positive badge; both types inflate the same layout,
		// so this split only keeps each kind recycling within its own pool.
		return msg.getSource() == 1 && msg.getBadge() > 0 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return mMessages == null ? null : mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.fragment_message_item, parent, false);
        }
        // A recycled view already carries its holder; a freshly inflated one gets it built and
        // stored once.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
        	holder = new ViewHolder();
        	holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
        	holder.txtBadge = (TextView) convertView.findViewById(R.id.txt_badge);
        	holder.txtFrom = (TextView) convertView.findViewById(R.id.txt_from);
        	holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
        	holder.txtContent = (TextView) convertView.findViewById(R.id.txt_content);
        	convertView.setTag(holder);
        }

		MessageModel message = mMessages.get(position);
		// A null message or one without a sender is returned with no fields set.
		if (message == null || StringUtils.isNullOrEmpty(message.getFrom())) {
			return convertView;
		}
		
		Bitmap bmAvatar = null;
		String from = null;

		if (message.getSource() == 1) {
			MessageTypeModel messageType = MessageTypeModel.loadFromDb(message.getFrom());
			if (messageType != null) {
				// The stored icon is a Base64 string decoded into the avatar; a type not found
				// leaves avatar and name null.
				bmAvatar = BitmapUtils.fromBase64(messageType.getIcon());
				from = messageType.getName();
			}
		}
		else if (message.getSource() == 2) {
			// Groups are checked first, so a sender matching both a group name and a contact code
			// shows as the group.
			RTGroup group = RTGroupManager.getInstance().getGroupByGroupName(message.getFrom());
			if (group != null) {
				//TODO:group icon
				bmAvatar = BitmapUtils.fromResource(mContext, R.drawable.group_icon);
				from = group.getNick();
			}
			else {
				Contact contact = ContactManager.getInstance(mContext).getContactByCode(message.getFrom());
				if (contact != null) {
					bmAvatar = BitmapUtils.fromBytes(contact.getAvatar());
					from = contact.getName();
				}
			}
		}
		else {
			// Sources other than 1 and 2 are returned with no fields set.
			return convertView;
		}
		
		// Falls back to the default avatar whenever lookup or decoding produced no bitmap.
		if (bmAvatar == null) {
			holder.imgAvatar.setImageResource(R.drawable.default_avatar);
		} 
		else {
			holder.imgAvatar.setImageBitmap(bmAvatar);
		}
		if (message.getBadge() > 0) {
			holder.txtBadge.setVisibility(View.VISIBLE);
		} 
		else {
			holder.txtBadge.setVisibility(View.GONE);
		}

		
		// The count text is set even while hidden, so it is current whenever the badge shows.
		holder.txtBadge.setText(String.valueOf(message.getBadge()));
		// from stays null when no lookup matched, which TextView shows as empty text.
		holder.txtFrom.setText(from);
		holder.txtTime.setText(DateUtils.getFriendlyDateString(message.getTime(), false));
		holder.txtContent.setText(message.getContent());
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView imgAvatar;
		TextView txtBadge;
		TextView txtFrom;
		TextView txtTime;
		TextView txtContent;
	}
}
