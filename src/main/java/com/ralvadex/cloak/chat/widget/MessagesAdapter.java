/*
 * Renders one group's chat messages as list rows from a content-provider cursor. The static
 * getCursor query supplies the rows oldest first. newView inflates a row and caches its child
 * views in a ViewHolder tag. bindView turns the current cursor row into a ChatMessage and looks up
 * the sender's group member for alias and avatar. It then compares the sender with the logged-in
 * user to pick the side, colours, padding and resend icon. setGroup must run before any row is
 * bound, because bindView reads the group id.
 */
package com.ralvadex.cloak.chat.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.ralvadex.cloak.MainApplication;
import com.ralvadex.cloak.R;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;

import java.text.DateFormat;
import java.util.Date;

public class MessagesAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    /**
     * Overwritten on every bindView with the logged-in user name taken from ApiManager's
     * credential.
     */
    private String currentUser;
    /**
     * Must be set through setGroup before the list binds rows, since bindView dereferences it for
     * the member lookup.
     */
    private Group group;
    /**
     * Used for string resources and for reaching MainApplication's image helper.
     */
    private Activity act;

    public MessagesAdapter(Activity act) {
        // Starts with no cursor, so getCount reports zero until one is supplied. The flag
        // registers a content observer on the cursor so data changes reach the adapter.
        super(act, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(act);
        this.act = act;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Selection arguments are passed as group type then group id, which must match the placeholder
     * order produced by getQuerySelection. ContentResolver.query can return null, and getCount
     * tolerates that case.
     */
    static Cursor getCursor(Context context, Group group) {
        String[] projection = {
                "content_thumbnail",
                "content_type",
                "content_file_name",
                "content_text",
                "sender",
                "timestamp",
                "client_msg_id",
                "send_status",
        };

        String selection = new ChatMessage().getQuerySelection(group.groupType.get(), group.groupId.get());
        String[] selectionArgs = new String[]{group.groupType.asString(), group.groupId.get()};
        Cursor cursor = context.getContentResolver().query(ChatMessage.URI, projection, selection, selectionArgs, "timestamp asc");
        return cursor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the returned row itself.
        View view = mInflater.inflate(R.layout.chat_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.thumbnail = view.findViewById(R.id.message_thumbnail);
        holder.fileIcon = view.findViewById(R.id.file_icon);
        holder.fileText = view.findViewById(R.id.file_text);
        holder.messageText = view.findViewById(R.id.message_text);
        holder.sender = view.findViewById(R.id.message_sender);
        holder.time = view.findViewById(R.id.message_time);
        holder.msgId = view.findViewById(R.id.message_id);
        holder.messageStatus = view.findViewById(R.id.message_status);
        // The layout's root must be a LinearLayout or this cast throws ClassCastException.
        holder.rootLayout = (LinearLayout) view;
        holder.avatarLayout = view.findViewById(R.id.avatar_layout);
        holder.avatarBkg = view.findViewById(R.id.avatar_bkg);
        holder.avatarImgView = view.findViewById(R.id.avatar);
        holder.resend = view.findViewById(R.id.iv_resend);
        // Recycled rows keep this holder, so bindView never repeats these lookups, but it must
        // reset every field it sets conditionally.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChatMessage msg = new ChatMessage();
        // A fresh ChatMessage is filled from whatever row the cursor is currently positioned on.
        msg.fromCursor(context, cursor);

        ContentType contentType = msg.contentType.get();
        String sender = msg.sender.get();
        ViewHolder holder = (ViewHolder) view.getTag();
        GroupMember groupMember = null;
        String alias = null;
        Log.d(LogUtil.getTag(), "group Id: "+group.groupId.get());
        // A null result leaves alias null, so the raw sender id is displayed and the avatar lookup
        // later receives null ids.
        if((groupMember = GroupMembers.find(context, group.groupId.get(), sender))!=null){
            alias = groupMember.name.get();
        }

        String prevSender = msg.prevMsgSender.get();
        // When the sender equals the previous message's sender, the name, bubble tail and avatar
        // are suppressed. For senders A, A, B, the second A row hides its name and avatar and has
        // no tail, while B shows them.
        boolean isSameSender = TextUtil.equal(sender, prevSender, true);
        Log.d(LogUtil.getTag(), "In MessagesAdapter sender: " + sender + " lastMsgSender: " + prevSender + " isSameSender: " + isSameSender);
        boolean showTail = !isSameSender;

        // Get current user
        String senderName;
        ApiManager apiManager = ApiManager.getInstance(context);
        senderName = apiManager.getCredential().user.get();
        currentUser = senderName;

        byte[] bytes = msg.contentThumbnail.asBytes();
        // setImage's boolean result decides visibility, so rows without a usable thumbnail
        // collapse that view.
        if (ImageUtil.setImage(holder.thumbnail, bytes)) {
            holder.thumbnail.setVisibility(View.VISIBLE);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }

        // Only PDF, CLK and TXT_FILE messages show a file icon, and the same three types show the
        // file name below.
        if (ContentType.PDF == contentType || ContentType.CLK == contentType || ContentType.TXT_FILE == contentType) {
            if (ContentType.PDF == contentType) {
                holder.fileIcon.setImageResource(R.drawable.icon_pdf);
            } else if (ContentType.CLK == contentType) {
                holder.fileIcon.setImageResource(R.drawable.icon_clk);
            } else if (ContentType.TXT_FILE == contentType) {
                holder.fileIcon.setImageResource(R.drawable.icon_txt);
            }
            holder.fileIcon.setVisibility(View.VISIBLE);
        } else {
            holder.fileIcon.setVisibility(View.GONE);
        }
        if (ContentType.PDF == contentType || ContentType.CLK == contentType || ContentType.TXT_FILE == contentType) {
            holder.fileText.setText(msg.contentFileName.get());
            holder.fileText.setVisibility(View.VISIBLE);
        } else {
            holder.fileText.setVisibility(View.GONE);
        }

        String text = msg.contentText.get();
        // Clearing the text as well as hiding it keeps a recycled row from showing the previous
        // message's text.
        if (!TextUtil.isEmpty(text)) {
            holder.messageText.setText(text);
            holder.messageText.setVisibility(View.VISIBLE);
        } else {
            holder.messageText.setText("");
            holder.messageText.setVisibility(View.GONE);
        }

        // Update alias display
        // 1) alias != null => display alias
        // 2) alias == null => display sender Id
        if(TextUtil.isEmpty(alias)){
            holder.sender.setText(sender);
        }else{
            holder.sender.setText(alias);
        }

        // The name shows only on the first message of a run from someone other than the current
        // user.
        if(isSameSender) {
            holder.sender.setVisibility(View.GONE);
        }else{
            if(TextUtil.equal(senderName, sender)){
                holder.sender.setVisibility(View.GONE);
            }else{
                holder.sender.setVisibility(View.VISIBLE);
            }
        }

        Date date = msg.timestamp.asDate();
        if (date != null) {
            DateFormat format = DateFormat.getDateTimeInstance();
            holder.time.setText(format.format(date));
        }

        String msgId = msg.clientMsgId.get();
        holder.msgId.setText(msgId);

        // Update message send status: 0 = sent, 1 = pending, -1 = failed
        int msgSendStatus = msg.sendStatus.orElse(ChatMessage.SEND_SUCCESSFUL);
        String statusStr = "";
        // Hidden first because rows are recycled, and only the failed branch turns it back on.
        holder.resend.setVisibility(View.GONE);
        if(msgSendStatus==ChatMessage.SEND_SUCCESSFUL){
            statusStr = act.getString(R.string.msg_send_successful);
        }else if(msgSendStatus==ChatMessage.SEND_PENDING){
            statusStr = act.getString(R.string.msg_send_pending);
        }else if(msgSendStatus==ChatMessage.SEND_FAILED){
            statusStr = act.getString(R.string.msg_send_failed);
            holder.resend.setVisibility(View.VISIBLE);
        }
        holder.messageStatus.setText(statusStr);

        // Only the current user's own messages can be resent
        if(!TextUtil.equal(senderName, sender)){
            holder.resend.setVisibility(View.GONE);
        }

        LinearLayout messageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
        // These params are RelativeLayout ones because the avatar and message views sit in a
        // RelativeLayout. The LinearLayout WRAP_CONTENT constant has the same value.
        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (TextUtil.equal(senderName, sender)) {
            Log.d(LogUtil.getTag(), "current user posts, currentUser " + senderName + ", sender" + sender);
            holder.rootLayout.setGravity(Gravity.END);
            // Own messages get a light blue bubble and blue avatar circle, and others a white
            // bubble and orange circle. getWidth returns 0 until the avatar has been laid out
            // once.
            messageLayout.setBackground(new BubbleDrawable(2, Color.argb(0xff, 0xd1, 0xeb, 0xfc), showTail, holder.avatarLayout.getWidth()));
            // For boolean rules such as ALIGN_PARENT_RIGHT, any non-zero subject counts as true,
            // so the id passed here acts as TRUE.
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.avatar_layout);
            messageParams.addRule(RelativeLayout.LEFT_OF, R.id.avatar_layout);
            holder.avatarBkg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chat_circle_blue));
            holder.messageStatus.setVisibility(View.VISIBLE);
        } else {
            holder.rootLayout.setGravity(Gravity.START);
            messageLayout.setBackground(new BubbleDrawable(0, Color.WHITE, showTail, holder.avatarLayout.getWidth()));
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.avatar_layout);
            messageParams.addRule(RelativeLayout.RIGHT_OF, R.id.avatar_layout);
            holder.avatarBkg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chat_circle_orange));
            holder.messageStatus.setVisibility(View.VISIBLE);
        }
        // New params are built on every bind, replacing rules left from a previous binding of the
        // recycled row.
        holder.avatarLayout.setLayoutParams(avatarParams);
        messageLayout.setLayoutParams(messageParams);

        if(isSameSender){
            // INVISIBLE rather than GONE keeps the avatar's space, so follow-up bubbles line up
            // with the first bubble of the run.
            holder.avatarLayout.setVisibility(View.INVISIBLE);
        }else{
            holder.avatarLayout.setVisibility(View.VISIBLE);

            MainApplication app = (MainApplication) act.getApplication();

            String cacheId = groupMember==null?null:groupMember.avatarCacheId.get();
            // Tries the cached avatar first. Only on a miss does it load from the member's avatar
            // string and email, which are both null for non-members.
            if(app.getImgUtil().setCachedAvatarIntoImageView(act, cacheId, holder.avatarImgView)){
                // do nothing
            }else{
                String avatar = groupMember==null?null:groupMember.avatar.get();
                String email = groupMember==null?null:groupMember.email.get();
                app.getImgUtil().setAvatarStrIntoImageView(act, email, avatar, holder.avatarImgView);
            }
        }

        if (TextUtil.equal(senderName, sender)) {
            // Padding mirrors the bubble side. With a 96 px avatar, own messages get 106 on the
            // left and 50 on the right, and others get 50 left and 106 right. Before the first
            // layout the width is 0, giving 10.
            int avatarWithLeftPadding = holder.avatarLayout.getWidth() + 10;
            view.setPadding(avatarWithLeftPadding, 10, 50, 10);
        } else {
            int avatarWithRightPadding = holder.avatarLayout.getWidth() + 10;
            view.setPadding(50, 10, avatarWithRightPadding, 10);
        }
    }

    /**
     * Per-row cache of child views, stored as the row view's tag by newView and read back in
     * bindView.
     */
    private class ViewHolder {
        LinearLayout rootLayout;
        ImageView thumbnail;
        ImageView fileIcon;
        TextView fileText;
        TextView messageText;
        TextView sender;
        TextView time;
        TextView msgId;
        TextView messageStatus;
        FrameLayout avatarLayout;
        ImageView avatarBkg;
        ImageView avatarImgView;
        ImageView resend;
    }

    // A null cursor has no rows
    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        return (cursor==null) ? 0 : super.getCount();
    }
}
