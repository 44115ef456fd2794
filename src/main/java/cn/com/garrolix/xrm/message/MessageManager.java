/*
 * Connects the server's message API to the local ActiveAndroid tables for the signed-in user. The
 * private fetchers call server endpoints through the REST client of the activity held as context,
 * and any non-zero error code becomes a RuntimeException. syncMessageTypes and syncMessages write
 * those results into MessageTypeModel and MessageModel rows, each inside one transaction. Reads
 * and deletes then work on the stored rows, filtered by CurrentUser's id. The unstored source
 * value tells local rows apart from chat conversations. getInstance hands out one manager per
 * context.
 */
package cn.com.garrolix.xrm.message;

import android.content.Context;

import cn.com.garrolix.chat.RTChatManager;
import cn.com.garrolix.chat.RTMessage;
import cn.com.garrolix.chat.TextMessageBody;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ContextInstances;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageManager {

    /**
     * Keyed by Context. Each distinct context gets its own manager, kept while both are in use.
     */
    private static final ContextInstances<MessageManager> mMessageManagers = new ContextInstances<MessageManager>();

    /**
     * Every network method casts this to BaseActivity, so a context of another type makes those
     * calls fail with ClassCastException. The methods that only touch the database or the chat
     * manager never use it.
     */
    private Context mContext;

    private MessageManager(Context context)
    {
        mContext = context;
    }

    /**
     * Synchronized so that two threads asking with the same context cannot each create a manager.
     * A null context yields null, so callers must check the result.
     */
    public static synchronized MessageManager getInstance(Context context)
    {
        if (context == null)
            return null;

        MessageManager messageManager = mMessageManagers.get(context);
        if (messageManager == null)
        {
            messageManager = mMessageManagers.put(context, new MessageManager(context));
        }

        return messageManager;
    }

    private List<MessageTypeModel> getMessageTypes() throws IOException
    {
        String url = AppUtils.getServerUrl(mContext) +  "api/message/GetMessageTypes";

        // The result's error code decides the outcome: 0 returns the list, and any other value
        // throws with the server's message.
        MessageTypeContainer result = ((BaseActivity)mContext).getRestClient().getObjectSync(url, MessageTypeContainer.class);

        if (result.getErrorCode() == 0)
        {
            return result.getData();
        }
        else
        {
            throw new RuntimeException(result.getMessage());
        }
    }

    private String getMessageIcon(String messageCode) throws IOException
    {
        // The code is appended without URL encoding. The returned string is saved unchanged into
        // the type's Icon column by syncMessageTypes.
        String url = AppUtils.getServerUrl(mContext) +  "api/message/GetBase64Icon" + "?messageCode=" + messageCode;

        MessageIconContainer result = ((BaseActivity)mContext).getRestClient().getObjectSync(url, MessageIconContainer.class);

        if (result.getErrorCode() == 0)
        {
            return result.getData();
        }
        else
        {
            throw new RuntimeException(result.getMessage());
        }
    }

    private List<MessageModel> getMessages() throws IOException
    {
        String url = AppUtils.getServerUrl(mContext) +  "api/message/GetBadgeMessages";

        MessageContainer result = ((BaseActivity)mContext).getRestClient().getObjectSync(url, MessageContainer.class);

        if (result.getErrorCode() == 0)
        {
            return result.getData();
        }
        else
        {
            throw new RuntimeException(result.getMessage());
        }
    }


    public UnreadMessageModel getUnreadMessage(String userId) throws IOException {
        String url = AppUtils.getServerUrl(mContext) +  "api/Notices/GetNoReadCount" + "?userId=" + userId;

        MessageContainerModel result = ((BaseActivity)mContext).getRestClient().getObjectSync(url, MessageContainerModel.class);
        if (result.getErrorCode() == 0)
        {
            return result.getData();
        }
        else
        {
            throw new RuntimeException(result.getMessage());
        }
    }

    /**
     * The response body reaches the callback as a raw string with no error-code check, so parsing
     * and error handling are left to the caller. onError receives the REST client's message.
     */
    public <T> void getUnreadMessage(String userId, final Callback callback) {
        String url = AppUtils.getServerUrl(mContext) + "api/Notices/GetNoReadCount" + "?userId=" + userId;
        RestClient restClient = ((BaseActivity)mContext).getRestClient();
        restClient.get(url, new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }


    public void syncMessageTypes() throws IOException
    {
        List<MessageTypeModel> messageTypes = getMessageTypes();

        if (messageTypes == null || messageTypes.size() == 0)
            return;

        // All saves share one transaction. If any icon fetch or save throws, endTransaction runs
        // without setTransactionSuccessful, and every change from this sync is rolled back.
        ActiveAndroid.beginTransaction();

        try
        {
            for (MessageTypeModel msgType : messageTypes)
            {
                String code = msgType.getCode();
                MessageTypeModel msgTypeInDb = MessageTypeModel.loadFromDb(code);

                if (msgTypeInDb == null)
                {
                    msgTypeInDb = new MessageTypeModel();
                    msgTypeInDb.setCode(code);
                }
                msgTypeInDb.setName(msgType.getName());

                String msgIcon = msgTypeInDb.getIcon();
                // The icon is fetched only while the stored one is null or empty, so each code
                // costs one icon request until that succeeds. Names are refreshed on every sync.
                if (StringUtils.isNullOrEmpty(msgIcon))
                    msgTypeInDb.setIcon(getMessageIcon(code));
                msgTypeInDb.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }


    public void syncMessages() throws IOException
    {
        List<MessageModel> messages = getMessages();

        if (messages == null||messages.size() == 0)
            return;

        ActiveAndroid.beginTransaction();

        try
        {
            for (MessageModel msg : messages)
            {
                String from = msg.getFrom();
                // Rows are keyed by sender plus current user id, so one sender seen by two
                // accounts gives two rows.
                MessageModel msgInDb = MessageModel.loadFromDb(from, CurrentUser.getInstance().getId());
                if (msgInDb == null)
                {
                    // A sender with no local row is stored only when its badge is positive. An
                    // existing row is still updated when its badge falls, e.g. a server badge of 0
                    // overwrites a stored 3 with 0.
                    if (msg.getBadge() <= 0)
                        continue;

                    msgInDb = new MessageModel();
                    msgInDb.setFrom(from);
                    msgInDb.setOwner(CurrentUser.getInstance().getId());
                }
                msgInDb.setTime(msg.getTime());
                msgInDb.setContent(msg.getContent());
                msgInDb.setBadge(msg.getBadge());
                msgInDb.setAction(msg.getAction());
                msgInDb.save();

            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public int getTotalBadgeNumber()
    {
        int count = 0;
        // Only the Id and MsgBadge columns are loaded, so the other fields stay unset. The sum
        // covers the current user's rows, e.g. badges 2, 0 and 5 give 7.
        List<MessageModel> messages = new Select("Id", "MsgBadge").from(MessageModel.class)
                .where("Owner=?", CurrentUser.getInstance().getId())
                .execute();
        if (messages != null)
        {
            for (MessageModel msg : messages)
            {
                count += msg.getBadge();
            }
        }

        return count;
    }

    public List<MessageModel> getAllMessages()
    {
        List<MessageModel> messages;

        // Source is not a column, so loaded rows start at 0 and must be tagged here for
        // deleteLocalMessage to know how to remove them.
        messages = new Select().from(MessageModel.class)
                .where("Owner=?", CurrentUser.getInstance().getId())
                .execute();
        // source 1: message stored locally
        for (int i = 0; i < messages.size(); i++) {
            messages.get(i).setSource(1);
        }

        // newest first
        Collections.sort(messages, new Comparator<MessageModel>() {
            @Override
            public int compare(MessageModel lhs, MessageModel rhs) {
                // The lhs time goes into rTime and the rhs time into lTime, so a newer rhs returns
                // 1 and places lhs after it. For example, times 5 (lhs) and 9 (rhs) return 1,
                // which sorts 9 before 5.
                long rTime = lhs.getTime().getTime();
                long lTime = rhs.getTime().getTime();

                if (lTime == rTime)
                    return 0;
                else if(lTime > rTime)
                    return 1;
                else
                    return -1;
            }
        });

        return messages;
    }

    /**
     * Builds a one-line preview by message type. A received location returns at once with the
     * sender in the label, while a sent one uses a fixed label. Text uses the body, prefixed when
     * the is_voice_call attribute is true. Media and file types use fixed labels.
     */
    private String getMessageDigest(RTMessage message) {
        String digest = "";
        switch (message.getType()) {
            case LOCATION: // 位置消息
                if (message.direct == RTMessage.Direct.RECEIVE) {
                    digest = String.format("[%1$s的位置]", message.getFrom());
                    return digest;
                } else {
                    digest = "[我的位置]";
                }
                break;
            case IMAGE: // 图片消息
                digest = "[图片]";
                break;
            case VOICE:// 语音消息
                digest = "[语音]";
                break;
            case VIDEO: // 视频消息
                digest = "[视频]";
                break;
            case TXT: // 文本消息
                boolean isVoiceCalling = message.getBooleanAttribute(
                        "is_voice_call", false);
                if (!isVoiceCalling) {
                    digest = ((TextMessageBody) message.getBody()).getMessage();
                } else {
                    digest = "[语音通话]" + ((TextMessageBody) message.getBody()).getMessage();
                }
                break;
            case FILE: // 普通文件消息
                digest = "[文件]";
                break;
            // Types without a case are logged to stderr and give an empty preview.
            default:
                System.err.println("error, unknow type");
                return "";
        }

        return digest;
    }

    public void deleteLocalMessage(MessageModel message) {
        if (message == null)
            return;

        if (StringUtils.isNullOrEmpty(message.getFrom()))
            return;

        // Source 1 removes the stored rows for this sender and current user, and source 2 removes
        // the chat conversation with that sender. Any other value deletes nothing, including the 0
        // a row has when it was loaded without tagging.
        int type = message.getSource();

        // 1: locally stored message, 2: chat conversation
        if (type == 1)
            new Delete().from(MessageModel.class).where("MsgFrom=? and Owner=?",
                    message.getFrom(),
                    CurrentUser.getInstance().getId()).execute();
        else if (type == 2)
            RTChatManager.getInstance().deleteConversation(message.getFrom());

    }

    public void clearLocalMessages()
    {
        // Both tables are emptied for every owner, not just the current user. One transaction
        // means a failure leaves both tables intact.
        ActiveAndroid.beginTransaction();

        try
        {
            Delete delete = new Delete();

            delete.from(MessageTypeModel.class).execute();
            delete.from(MessageModel.class).execute();

            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Receives the result of the asynchronous getUnreadMessage as plain strings.
     */
    public interface Callback {
        void onSuccess(String result);
        void onError(String msg);
    }

}
