/*
 * Shows one group's chat messages in a list. A CursorLoader reads rows from the chat message
 * content URI, ordered by ascending timestamp, and a custom ViewBinder fills each view of the
 * chat_list_item layout from a ChatMessage parsed out of the current row. For each row the binder
 * picks the bubble side, colour, avatar and padding from two tests: whether the current user sent
 * the message, and whether the previous message came from the same sender. It then fills in the
 * sender, time, text, status, thumbnail and file views. setGroup must be called before
 * onActivityCreated, because that method, the loader and the binder all read the group. Tapping a
 * row resends a failed message or opens a viewer activity chosen by content type.
 */
package com.ralvadex.cloak.chat.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.MainApplication;
import com.ralvadex.cloak.MainFragmentPagerAdapter;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.chat.client.ClkUncloakActivity;
import com.ralvadex.cloak.chat.client.ImageViewerActivity;
import com.ralvadex.cloak.chat.client.PDFViewerActivity;
import com.ralvadex.cloak.chat.client.TextViewerActivity;
import com.ralvadex.cloak.chat.client.UpdateChatStatusTask;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.service.model.SendChatInput;
import com.ralvadex.ui.Refreshable;
import com.ralvadex.util.Constants;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.google.android.material.tabs.TabLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * This fragment contains a ListView to display the chat messages.
 */
public class MessagesFragment extends ListFragment implements Refreshable, LoaderManager.LoaderCallbacks<Cursor> {

    public static final int LOADER_ID = 201;
    /**
     * Id under which the message CursorLoader is registered in onActivityCreated and checked in
     * onCreateLoader; onCreateLoader returns null for any other id.
     */
    public static final int MESSAGE_LOADER = 0;

    /**
     * Group whose messages are listed; read by the loader selection, by the member lookup in the
     * binder and by resendMsg.
     */
    private Group group;
    private SimpleCursorAdapter adapter;
    private ListView list;
    /**
     * These view fields are reassigned each time the binder handles a message_thumbnail view, so
     * they point at the views of the row bound most recently; the status and padding code for that
     * same row depends on them.
     */
    private ImageView resend;
    private String currentUser;
    private TextView messageStatus;
    private LinearLayout msgLayout;
    private FrameLayout avatarLayout;
    private ImageView avatarImgView;
    private ImageView avatarBkg;

    // keep track to know if we need to scroll to bottom
    private int listViewHeight = 0;

    /**
     * Resets the group's new-message counter to zero and saves the group at once, so the stored
     * count is cleared as soon as the chat is shown; group must be non-null and the fragment must
     * have an activity.
     */
    public void setGroup(Group group) {
        this.group = group;
        this.group.newMsgCount.set(0L);
        Groups.save(getActivity(), group);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // currentUser is taken first from the saved bundle and then from the API credential; the
        // second check covers both a missing bundle and a bundle without the key.
        if (currentUser == null || currentUser.isEmpty()) {
            if (savedState != null) {
                currentUser = savedState.getString(Constants.EX_CURRENT_USER);
            }
        }
        if (currentUser == null || currentUser.isEmpty()) {
            currentUser = ApiManager.getInstance(getActivity()).getCredential().user.get();
        }

        // Each column name in the first array binds to the view id at the same index in the
        // second, so the order of both arrays must match; the cursor starts as null until
        // onLoadFinished swaps one in.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.chat_list_item,
                null,
                new String[] {
                        "content_thumbnail",
                        "content_type",
                        "content_file_name",
                        "content_text",
                        "sender",
                        "timestamp",
                        "client_msg_id",
                        "send_status"
                },
                new int[] {
                        R.id.message_thumbnail,
                        R.id.file_icon,
                        R.id.file_text,
                        R.id.message_text,
                        R.id.message_sender,
                        R.id.message_time,
                        R.id.message_id,
                        R.id.message_status
                }, 0);
        // SimpleCursorAdapter calls this once per column/view pair for each row, in the order of
        // the view id array. Returning true means the view has been filled here. Returning false
        // makes the adapter bind the raw column value itself.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View v, Cursor c, int col) {
                // A new ChatMessage is parsed from the cursor for every view, so with eight bound
                // views each row is read eight times.
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.fromCursor(MessagesFragment.this.getContext(), c);
                long id = chatMessage.id.orElse(-1L);
                String sender = chatMessage.sender.get();
                // The member is looked up by group id and sender; when the sender is not a stored
                // member, the name, avatar, email and cache id below all become null.
                GroupMember member = GroupMembers.find(getActivity(), group.groupId.get(), sender);
                String name = member == null ? null : member.name.get();

                // isSameSender drives the grouping of consecutive messages: when it is true the
                // avatar is hidden and the sender name is removed.
                String lastMsgSender = chatMessage.prevMsgSender.get();
                // isSameSender is true when the current message is from the same sender as the previous sender.
                boolean isSameSender = TextUtil.equal(sender, lastMsgSender, true);
                boolean showAvatar = !isSameSender;

                Log.d(LogUtil.getTag(), "isSameSender: " + isSameSender + ", sender: " + sender + ", lastMsgSender: "
                        + lastMsgSender + ", showAvatar: " + showAvatar + ", name: " + name);

                Log.d(LogUtil.getTag(), "Setting view from cursor id: " + id + ", column: " + col);

                // The row-level layout work runs only for the thumbnail view. It is first in the
                // view id array, so it runs before the other views of the same row read
                // avatarLayout, messageStatus and resend.
                if (v.getId() == R.id.message_thumbnail) {
                    Log.d(LogUtil.getTag(), "put in showAvatarMap, id: " + id + ", showavatar: " + showAvatar);

                    // Walks up three parents from the thumbnail to reach the row container; the
                    // casts depend on the nesting in chat_list_item and fail if that layout
                    // changes.
                    LinearLayout msgContainer = (LinearLayout) v.getParent()
                            .getParent()
                            .getParent();
                    LinearLayout msgItemLayout = (LinearLayout) v.getParent();
                    avatarLayout = (FrameLayout)msgContainer.findViewById(R.id.avatar_layout);
                    avatarBkg = (ImageView) msgContainer.findViewById(R.id.avatar_bkg);
                    msgLayout = (LinearLayout)msgContainer.findViewById(R.id.message_layout);
                    avatarImgView = (ImageView)msgContainer.findViewById(R.id.avatar);
                    messageStatus = (TextView)msgContainer.findViewById(R.id.message_status);
                    resend = (ImageView)msgContainer.findViewById(R.id.iv_resend);
                    // Fresh params are built on every bind, so the left/right rules set for a
                    // recycled row are replaced rather than added to.
                    RelativeLayout.LayoutParams avatarLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RelativeLayout.LayoutParams msgLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (TextUtil.equal(currentUser, sender)) {
                        // blue bubble for my messages.
                        Log.d(LogUtil.getTag(), "current user posts, currentUser " + currentUser + ", sender" + sender);
                        msgContainer.setGravity(Gravity.END);
                        // The bubble is given the avatar layout's current width; getWidth returns
                        // 0 until that layout has been measured.
                        msgItemLayout.setBackground(new BubbleDrawable(2,
                                Color.argb(0xff, 0xD1, 0xEB, 0xFC), showAvatar, avatarLayout.getWidth()));

                        avatarLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.avatar_layout);
                        msgLayoutParam.addRule(RelativeLayout.LEFT_OF, R.id.avatar_layout);

                        avatarBkg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.chat_circle_blue));
                        messageStatus.setVisibility(View.VISIBLE);
                    } else  {
                        // white bubble for other's messages.
                        msgContainer.setGravity(Gravity.START);
                        msgItemLayout.setBackground(new BubbleDrawable(0, Color.WHITE,
                                showAvatar, avatarLayout.getWidth()));

                        avatarLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.avatar_layout);
                        msgLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.avatar_layout);
                        avatarBkg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.chat_circle_orange));
                        messageStatus.setVisibility(View.VISIBLE);
                    }
                    avatarLayout.setLayoutParams(avatarLayoutParam);
                    msgLayout.setLayoutParams(msgLayoutParam);

                    Log.d(LogUtil.getTag(), "In MessagesFragment isSameSender: " + isSameSender);
                    // INVISIBLE rather than GONE keeps the avatar's space, so follow-up bubbles
                    // from one sender stay aligned under the first one.
                    if (isSameSender) {
                        avatarLayout.setVisibility(View.INVISIBLE);
                    } else {

                        avatarLayout.setVisibility(View.VISIBLE);
                        MainApplication mainApp = (MainApplication)getActivity().getApplication();
                        String avatarCacheId = member == null ? null : member.avatarCacheId.get();
                        // The avatar comes first from the image cache by cache id; only if that
                        // fails is it built from the member's avatar string and email.
                        boolean setImgSucceeded = mainApp.getImgUtil()
                                .setCachedAvatarIntoImageView(getActivity(), avatarCacheId, avatarImgView);
                        if (!setImgSucceeded) {
                            String avatar = member == null ? null : member.avatar.get();
                            String email = member == null ? null : member.email.get();
                            mainApp.getImgUtil()
                                    .setAvatarStrIntoImageView(getActivity(), email,
                                            avatar, avatarImgView);
                        }
                    }

                }

                // Padding is applied to every bound view, not only the thumbnail, and it depends
                // on the avatar width; with a width of 96, an own message gets left 106 and right
                // 50, and another sender's message gets left 50 and right 106.
                if (TextUtil.equal(currentUser, sender)) {
                    // my messages
                    v.setPadding(avatarLayout.getWidth() + 10, 10, 50, 10);
                } else {
                    // other's messages
                    v.setPadding(50, 10, avatarLayout.getWidth() + 10, 10);
                }
                // Checked on every bind: the first bind after the list's height changes, including
                // from the initial value, stores the new height and scrolls to the last row, while
                // later binds at the same height do nothing.
                final int newListViewHeight = getListView().getHeight();
                if (newListViewHeight != listViewHeight) {
                    listViewHeight = newListViewHeight;
                    scrollToBottom();
                }

                ContentType contentType = chatMessage.contentType.get();
                switch (v.getId()) {
                    case R.id.message_sender: {
                        Log.d(LogUtil.getTag(), "Has sender: " + sender);
                        // The raw sender id is shown when no member name is known; the label stays
                        // visible only for another user's first message in a run.
                        if (TextUtil.isEmpty(name)) {
                            ((TextView) v).setText(sender);
                        } else {
                            ((TextView) v).setText(name);
                        }
                        if (isSameSender) {
                            v.setVisibility(View.GONE);
                        } else {
                            if (TextUtil.equal(currentUser, sender)) {
                                // my message, no need to show sender name
                                v.setVisibility(View.GONE);
                            } else {
                                // Show sender of other's messages
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        return true;
                    }
                    case R.id.message_time: {
                        Date timestamp = chatMessage.timestamp.asDate();
                        Log.d(LogUtil.getTag(), "Has timestamp: " + timestamp);
                        // The time is formatted with the default locale's date-time format; a null
                        // timestamp leaves the view's text unchanged.
                        if (null != timestamp) {
                            ((TextView) v).setText(DateFormat.getDateTimeInstance()
                                    .format(timestamp));
                        }
                        return true;
                    }
                    case R.id.message_text: {
                        String msg = chatMessage.contentText.get();
                        Log.d(LogUtil.getTag(), "Has text: " + msg);

                        if (TextUtil.isEmpty(msg)) {
                            ((TextView) v).setText("");
                            v.setVisibility(View.GONE);
                        } else {
                            // Only the first URL match in the message is underlined and made
                            // clickable. The underline runs from the start of group 1 to the end
                            // of the whole match.
                            Boolean isUrl = false;
                            Matcher matcher;
                            int urlStartIndex = 0, urlEndIndex = msg.length();

                            matcher = TextUtil.urlPattern.matcher(msg);
                            if (matcher.find()) {
                                isUrl = true;
                                urlStartIndex = matcher.start(1);
                                urlEndIndex = matcher.end();
                            }
                            if (isUrl) {
                                // underline url
                                SpannableString spannableString = new SpannableString(msg);
                                spannableString.setSpan(new UnderlineSpan(), urlStartIndex, urlEndIndex, 0);
                                ((TextView) v).setText(spannableString);
                                v.setVisibility(View.VISIBLE);

                                // Setup url click function
                                String url = msg.substring(urlStartIndex, urlEndIndex);
                                // Strip trailing punctuation
                                if (url.endsWith(".") || url.endsWith("?") || url.endsWith("!")) {
                                    url = url.substring(0, url.length() - 1);
                                }
                                Log.d(LogUtil.getTag(), "URL: " + url);
                                final String cleanedUrl = url;
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(cleanedUrl).normalizeScheme());
                                        MessagesFragment.this.startActivity(intent);
                                    }
                                });
                            } else {
                                // Regular text
                                ((TextView) v).setText(msg);
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        return true;
                    }
                    case R.id.message_status: {
                        // A row with no stored status counts as sent successfully. The resend icon
                        // is hidden first and shown again only for failed messages. Any unknown
                        // status value gets an empty description.
                        int sendStatus = chatMessage.sendStatus.orElse(ChatMessage.SEND_SUCCESSFUL);
                        String description = "";
                        resend.setVisibility(View.GONE);
                        if (sendStatus == ChatMessage.SEND_SUCCESSFUL) {
                            description = getString(R.string.msg_send_successful);
                        } else if (sendStatus == ChatMessage.SEND_PENDING) {
                            description = getString(R.string.msg_send_pending);
                        } else if (sendStatus == ChatMessage.SEND_FAILED) {
                            description = getString(R.string.msg_send_failed);
                            resend.setVisibility(View.VISIBLE);
                        }
                        Log.d(LogUtil.getTag(), "Has status: " + description);
                        ((TextView) v).setText(description);
                        // The status line stays visible only for the current user's own messages.
                        if (!TextUtil.equal(currentUser, sender)) {
                            // Only show status of current user
                            v.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    case R.id.message_id: {
                        String clientMsgId = chatMessage.clientMsgId.get();
                        Log.d(LogUtil.getTag(), "Has client msg id: " + clientMsgId);
                        ((TextView) v).setText(clientMsgId);
                        return true;
                    }
                    case R.id.message_thumbnail: {
                        byte[] data = chatMessage.contentThumbnail.asBytes();

                        // The default contact picture is set first, so a recycled row never shows
                        // the previous image. If ImageUtil.setImage cannot use the thumbnail
                        // bytes, the view is hidden.
                        Drawable defaultAvatar = ContextCompat.getDrawable(getActivity(), R.drawable.ic_contact_picture_round);
                        ImageView avatar = ((ImageView) v);
                        avatar.setImageDrawable(defaultAvatar);
                        if (ImageUtil.setImage(avatar, data)) {
                            Log.d(LogUtil.getTag(), "R.id.message_thumbnail: " +  v.getId());
                            Log.d(LogUtil.getTag(), "col id " + col + " view width: " + v.getWidth() + " height: " + v.getHeight());
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    case R.id.file_icon: {
                        // set icon
                        if (ContentType.PDF == contentType || ContentType.CLK == contentType || ContentType.TXT_FILE == contentType ) {
                            if (ContentType.PDF == contentType) {
                                ((ImageView) v).setImageResource(R.drawable.icon_pdf);
                            } else if (ContentType.CLK == contentType) {
                                ((ImageView) v).setImageResource(R.drawable.icon_clk);
                            } else if (ContentType.TXT_FILE == contentType) {
                                ((ImageView) v).setImageResource(R.drawable.icon_txt);
                            }

                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    case R.id.file_text: {
                        // set text
                        if (ContentType.PDF == contentType || ContentType.CLK == contentType || ContentType.TXT_FILE == contentType) {
                            String fileName = chatMessage.contentFileName.get();
                            // With no file name the view is hidden and false is returned, so the
                            // adapter still binds the raw column value to the hidden view.
                            if (TextUtil.isEmpty(fileName)) {
                                v.setVisibility(View.GONE);
                                return false;
                            }
                            try {
                                // File names are URL-decoded as UTF-8, so "my%20file.pdf" is shown
                                // as "my file.pdf"; if decoding fails, the raw name is shown
                                // instead.
                                fileName = URLDecoder.decode(fileName, "UTF-8");
                                ((TextView) v).setText(fileName);
                            } catch (UnsupportedEncodingException e) {
                                Log.w(LogUtil.getTag(), "UnsupportedEncodingException in setting file_text", e);
                                ((TextView) v).setText(fileName);
                            } catch (NullPointerException e) {
                                Log.w(LogUtil.getTag(), "NullPointerException in setting file_text", e);
                                ((TextView) v).setText("");
                            }

                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
        // The adapter is set in onCreate, before the view exists; ListFragment attaches it to the
        // list once the view is created.
        this.setListAdapter(adapter);
    }

    public SimpleCursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The user is saved only when known, so a restore without the key falls back to the
        // credential in onCreate.
        if (!TextUtil.isEmpty(currentUser)) {
            outState.putString(Constants.EX_CURRENT_USER, currentUser);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);

        // The saved value replaces whatever onCreate chose for currentUser.
        if (savedState != null) {
            currentUser = savedState.getString(Constants.EX_CURRENT_USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment finds the list only under the id android.R.id.list, so chat_msg_list must
        // use that id.
        View view = inflater.inflate(R.layout.chat_msg_list, container, false);
        list = view.findViewById(android.R.id.list);
        listViewHeight = list.getHeight();
        Log.d(LogUtil.getTag(), "about to set list listener");

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(LogUtil.getTag(), "Tapped at position: " + position + ", id: " + id);

        // The adapter returns its cursor moved to the tapped position, so the ChatMessage built
        // from it is that row's message.
        Cursor c = (Cursor) adapter.getItem(position);
        if (null != c) {
            ChatMessage msg = new ChatMessage();
            msg.fromCursor(getActivity(), c);
            onClick(msg);
        }
    }

    /**
     * Sends no new content: the request carries the group type, group id and the failed message's
     * client id as resendMessageId, and is run by the SEND_CHAT operation.
     */
    public void resendMsg(ChatMessage msg) {
        SendChatInput input = new SendChatInput();
        input.groupType.set(group.groupType);
        input.groupId.set(group.groupId);
        input.resendMessageId.set(msg.clientMsgId);
        ChatOperations.SEND_CHAT.start(getActivity(), input);
    }

    /**
     * The checks run in a fixed order. Pending messages are ignored and failed ones are resent.
     * Messages without an attached file id do nothing, and the rest open a viewer chosen by
     * content type. A content type not listed below does nothing. Each viewer receives only the
     * local message id under "ex_message_id".
     */
    public void onClick(ChatMessage msg) {
        if (msg.sendStatus.equals(ChatMessage.SEND_PENDING)) {
            Log.d(LogUtil.getTag(), "Message is pending: " + msg.id);
            return;
        }
        if (msg.sendStatus.equals(ChatMessage.SEND_FAILED)) {
            Log.d(LogUtil.getTag(), "Resending failed message: " + msg.id);
            resendMsg(msg);
            return;
        }

        if (!msg.contentFileId.exists()) {
            Log.d(LogUtil.getTag(), "Message does not come with an attached file.");
            return;
        }

        if (msg.contentType.get() == ContentType.IMAGE) {
            Log.d(LogUtil.getTag(), "Starting image viewer on message");
            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
            intent.putExtra("ex_message_id", msg.id.get());
            getActivity().startActivity(intent);
        }  else if (msg.contentType.get() == ContentType.PDF) {
            Log.d(LogUtil.getTag(), "Starting pdf viewer on message");
            Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
            intent.putExtra("ex_message_id", msg.id.get());
            getActivity().startActivity(intent);
        } else if (msg.contentType.get() == ContentType.CLK ) {
            Log.d(LogUtil.getTag(), "Starting uncloak file on message");
            Intent intent = new Intent(getActivity(), ClkUncloakActivity.class);
            intent.putExtra("ex_message_id", msg.id.get());
            // The request code that onActivityResult checks.
            getActivity().startActivityForResult(intent, CloakConstants.CHAT_CLKFILE_UNCLOAK);
        } else if(msg.contentType.get() == ContentType.TXT_FILE) {
            Log.d(LogUtil.getTag(), "Starting text viewer on message");
            Intent intent = new Intent(getActivity(), TextViewerActivity.class);
            intent.putExtra("ex_message_id", msg.id.get());
            getActivity().startActivity(intent);
        }
    }

    /**
     * Selection is posted to the list so it runs after pending layout. The row count is read again
     * when the Runnable runs, so it targets the last row at that moment. An empty adapter, or a
     * missing list or adapter, does nothing.
     */
    public void scrollToBottom() {
        if (null != list
                && null != adapter
                && adapter.getCount() > 0) {
                list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(MessagesFragment.this.adapter.getCount() - 1);
                }
            });
        }
    }

    @Override
    public void refresh() {
        Log.d(LogUtil.getTag(), "Refresh fragment.");
        // Only re-binds the rows from the current cursor; no new query is run.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null divider removes the lines between rows, so the bubbles stand apart on their own.
        getListView().setDivider(null);

        // The bundle is empty, so the loader is created without the optional name/sender filter.
        Bundle query = new Bundle();

        LoaderManager lm = LoaderManager.getInstance(this);
        lm.getLoader(LOADER_ID);

        // initLoader reuses an existing loader with this id or creates one through onCreateLoader,
        // whose results arrive in onLoadFinished.
        lm.initLoader(MESSAGE_LOADER, query, this);

        // Get latest chat messages
        new UpdateChatStatusTask(getActivity(), group.groupType.get(), group.groupId.toString(), this).execute();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Loads the chat messages of the group, ordered by timestamp.
     *
     * @param query If not null will look for "query" field to filter by file name or sender
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle query) {
        Log.d(LogUtil.getTag(), "In MessagesFragment onCreateLoader: " + id);
        // Without a group no selection can be built, so no loader is created.
        if (null == group) {
            Log.w(LogUtil.getTag(), "In MessagesFragment onCreateLoader, error Group not set");
            return null;
        }

        if (id == MESSAGE_LOADER) {
            ChatMessage msg = new ChatMessage();
            // The args list is filled with the group type and then the group id, so the selection
            // must hold its two placeholders in that order.
            String selection = msg.getQuerySelection(group.groupType.get(), group.groupId.get());
            List<String> args = new ArrayList<>();
            args.add(group.groupType.asString());
            args.add(group.groupId.get());
            // With query "ann", both LIKE arguments become "%ann%", matching file names or senders
            // that contain it.
            if (null != query && query.containsKey("query")) {
                selection += " AND (content_file_name LIKE ? OR sender like ? )";
                args.add("%" + query.getString("query") + "%");
                args.add("%" + query.getString("query") + "%");
            }
            final String order = msg.timestamp.name() + " asc";
            return new CursorLoader(getActivity(),
                    ChatMessage.URI,
                    null,
                    selection,
                    args.toArray(new String[args.size()]),
                    order);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which the loader still owns; the list then
        // scrolls to the newest message.
        adapter.swapCursor(data);
        scrollToBottom();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds no reference to data the loader is about to
        // release.
        adapter.swapCursor(null);
        scrollToBottom();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful uncloak request that returns a non-null Uri under "res_clk_uncloak"
        // acts; other results are ignored. The activity is cast to MainActivity.
        if (requestCode == CloakConstants.CHAT_CLKFILE_UNCLOAK) {
            if (resultCode == Activity.RESULT_OK) {
                Uri result = data.getParcelableExtra("res_clk_uncloak");
                if (null != result) {
                    MainActivity m = (MainActivity) getActivity();
                    TabLayout t = m.findViewById(R.id.sliding_tabs);
                    // A non-null uncloak result switches the main activity to the chat tab, so that
                    // tab must exist.
                    t.getTabAt(MainFragmentPagerAdapter.CHAT_MAIN).select();
                }

            }
        }
    }
}
