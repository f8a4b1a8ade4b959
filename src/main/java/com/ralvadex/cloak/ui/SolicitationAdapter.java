/*
 * Binds each row of a license-solicitation cursor to a list item, showing the document name, send
 * time, the other party and a status icon drawn from the first stored reply for that solicitation.
 * Each bind rebuilds a LicenseSolicitation from the cursor row, looks up its replies, and from
 * them works out an approved, rejected or pending state and an unread flag. The incoming flag
 * picks both the icons and the unread rule, while the loader id picks whether the "to" or the
 * "from" line is shown. For pending incoming rows, the approve and reject icons open a
 * confirmation dialog that marks the records read and, on yes, starts the send-license-reply
 * operation.
 */
package com.ralvadex.cloak.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.R;
import com.ralvadex.db.query.LicenseReplies;
import com.ralvadex.db.query.LicenseSolicitations;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.SendLicenseReplyInput;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.license.reply.LicenseResult;

import java.util.ArrayList;
import java.util.List;

public class SolicitationAdapter extends CursorAdapter{


    /**
     * Built once from the constructor's context and reused by newView for every row.
     */
    private final LayoutInflater mInflater;
    /**
     * True for received solicitations: it enables the approve and reject buttons and the "no reply
     * yet means unread" rule in bindView.
     */
    private boolean incoming;
    /**
     * Compared with the outgoing and incoming fragments' LOADER_ID to choose between the "to" and
     * "from" line; any other value leaves both lines as the recycled view had them.
     */
    private int loaderId;
    /**
     * Used only to resolve the dialog prompt strings.
     */
    private Activity act;
    /**
     * Supplies the context for mark-as-read calls, and on approve, the adapter to refresh and the
     * hosting activity.
     */
    private SolicitationFragment solFrag;



    /**
     * Starts with no cursor and auto-requery on, through the autoRequery constructor below.
     */
    public SolicitationAdapter(Context context, SolicitationFragment solFrag, int loaderId, boolean incoming, Activity act) {
        this(context, solFrag, null, true, loaderId, incoming, act);
    }

    public SolicitationAdapter(Context context, SolicitationFragment solFrag, Cursor c, int loaderId, boolean incoming, Activity act) {
        this(context, solFrag, c, true, loaderId, incoming, act);
    }

    public SolicitationAdapter(Context context, SolicitationFragment solFrag, Cursor c, boolean autoRequery, int loaderId, boolean incoming, Activity act) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);
        this.loaderId = loaderId;
        this.incoming = incoming;
        this.act = act;
        this.solFrag = solFrag;
    }

    /**
     * Same setup as the constructor above, except that the cursor behaviour comes from
     * CursorAdapter flags instead of the autoRequery boolean.
     */
    public SolicitationAdapter(Context context, SolicitationFragment solFrag, Cursor c, int flags, int loaderId, boolean incoming, Activity act){
        super(context, c, flags);
        mInflater = LayoutInflater.from(context);
        this.loaderId = loaderId;
        this.incoming = incoming;
        this.act = act;
        this.solFrag = solFrag;
    }

    /**
     * Caches one row's views, set as the view tag in newView, so bindView avoids findViewById on
     * each bind.
     */
    public static class ViewHolder {

        TextView name;
        /**
         * Set at the end of bindView to the record last bound to this row; name is never assigned
         * here.
         */
        LicenseSolicitation solicitation;
        LicenseReply reply;
        TextView time;
        TextView to;
        TextView from;
        TextView docName;
        ImageView status;
        ImageView reject;


        ViewHolder(View row){
            this.docName = (TextView)row.findViewById(R.id.doc_name);
            this.time = (TextView) row.findViewById(R.id.time);
            this.to = (TextView) row.findViewById(R.id.to);
            this.from = (TextView) row.findViewById(R.id.from);
            status = (ImageView) row.findViewById(R.id.icon_status);
            reject = (ImageView) row.findViewById(R.id.icon_reject);

        }
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        Log.d(LogUtil.getTag(), "Binding view for solicitation adapter:" + context.getClass());
        Log.d(LogUtil.getTag(), "LoaderId" + loaderId);
        // Relies on newView having stored a ViewHolder as the tag; a view from any other source
        // would fail this cast.
        final ViewHolder holder = (ViewHolder) view.getTag();

        boolean unread;
        // Rows are recycled, so the bold typeface and unread background from an earlier bind are
        // reset first and applied again only if this row is unread.
        holder.time.setTypeface(null, Typeface.NORMAL);
        holder.to.setTypeface(null, Typeface.NORMAL);
        holder.from.setTypeface(null, Typeface.NORMAL);
        view.setBackgroundResource(android.R.drawable.list_selector_background);
        final LicenseSolicitation sol = (LicenseSolicitation) new LicenseSolicitation().fromCursor(context, cursor);
        Log.d(LogUtil.getTag(), "Has LicenseSolicitation: " + JsonUtil.toJsonString(sol));

        String docName = sol.resourceName.get();


        LicenseReply reply = null;
        boolean approved = false;
        boolean rejected = false;
        List<LicenseReply> replies = LicenseReplies.listBySolicitationId(context, sol.solicitationId.get());
        Log.d(LogUtil.getTag(), "replies size: " + replies.size());
        // Only the first reply in the list is used; any result other than ACCEPTED counts as
        // rejected, and no replies at all leaves the row pending.
        if(replies != null && replies.size() > 0){
            reply = replies.get(0);
            Log.d(LogUtil.getTag(), "replies latestReply result: " + reply.result.get());
            Log.d(LogUtil.getTag(), "replies latestReply unread: " + reply.unread.get());
            if(!reply.result.equals(LicenseResult.ACCEPTED)){
                rejected = true;
                Log.d(LogUtil.getTag(), "latestReply rejected");
            }else{
                approved = true;
                Log.d(LogUtil.getTag(), "latestReply approved");
            }
        }

        StringBuilder sb = new StringBuilder();

        // The time text is fixed here, before any branching, from the solicitation's sentAt date.
        sb.append(TextUtil.getFormattedTime(context, sol.sentAt.asDate()));

        if (incoming) {

            if(approved) {
                Log.d(LogUtil.getTag(), "Incoming setting approved image");
                holder.status.setImageResource(R.drawable.approve);
                holder.reject.setVisibility(View.GONE);
            }else if(rejected){
                Log.d(LogUtil.getTag(), "Incoming setting rejected image");
                holder.status.setImageResource(R.drawable.reject);
                holder.reject.setVisibility(View.GONE);
            } else {
                Log.d(LogUtil.getTag(), "Incoming setting approve btn and reject btn image");
                holder.status.setImageResource(R.drawable.approve_btn);
                holder.status.setVisibility(View.VISIBLE);
                holder.reject.setImageResource(R.drawable.reject_btn);
                holder.reject.setVisibility(View.VISIBLE);
                holder.reject.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        rejectBtnTappedHandler(context, docName, sol.solicitor.get(), sol.solicitationId.get());
                    }
                });
                holder.status.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        approveBtnTappedHandler(context, docName, sol.solicitor.get(), sol.solicitationId.get());
                    }
                });
            }

        }else {
            // Outgoing rows never offer actions; status only reflects the reply state, with the
            // "more" icon while nothing has come back.
            holder.reject.setVisibility(View.GONE);

           if (approved) {
                Log.d(LogUtil.getTag(), "Outgoing setting approved image");
                holder.status.setImageResource(R.drawable.approve);
            }else if(rejected){
                Log.d(LogUtil.getTag(), "Outgoing setting rejected image");
               holder.status.setImageResource(R.drawable.reject);
           }else {
               Log.d(LogUtil.getTag(), "Outgoing setting more image");
               holder.status.setImageResource(R.drawable.more);
            }
        }

        Log.d(LogUtil.getTag(), "bf set unread incoming " + incoming);



        // An incoming solicitation counts as unread exactly while it has no reply; reply.unread is
        // only logged and never affects the result.
        if (incoming) {

            boolean recUnread;
            if(reply == null){
                recUnread = true;
            }else{
                if(reply.unread.isTrue()){
                    Log.d(LogUtil.getTag(), "In set unread solicitationId " + reply.solicitationId + " reply unread " + reply.unread.get());
                }
               recUnread = false;
            }

            // Writes back only when the stored flag differs, so most binds do no database work;
            // saveList takes a list, hence the one-element wrapper.
            if ( sol.unread.get() != recUnread) {
                Log.d(LogUtil.getTag(), "bf set unread sol " + recUnread );
                sol.unread.set(recUnread);
                List<LicenseSolicitation> sList = new ArrayList<LicenseSolicitation>();
                sList.add(sol);
                LicenseSolicitations.saveList(context, sList);
            }
            unread = recUnread;

        }else {
            // An outgoing row is unread only once a reply exists and either the solicitation or
            // that reply is still flagged unread; with no reply it stays normal.
            boolean sentUnread = false;
            if(reply != null && reply != null){
                Log.d(LogUtil.getTag(), "bf set unread outgoing sol.unread.isTrue() " + sol.unread.isTrue());
                Log.d(LogUtil.getTag(), "bf set unread outgoing reply.unread.isTrue() " + reply.unread.isTrue());
                sentUnread = (sol.unread.isTrue() || reply.unread.isTrue()) ? true: false;

            }
            unread = sentUnread;
        }


        if (unread) {
            // Keeps the current typeface family and adds bold, on top of the NORMAL reset done at
            // the start of the bind.
            holder.time.setTypeface(holder.time.getTypeface(), Typeface.BOLD);
            holder.to.setTypeface(holder.to.getTypeface(), Typeface.BOLD);
            holder.from.setTypeface(holder.from.getTypeface(), Typeface.BOLD);
            view.setBackgroundResource(R.drawable.unread_list_item_selector);
        }


        holder.docName.setText(docName);
        holder.time.setText(sb.toString());

        // The outgoing loader lists sent requests (shows the approver), the incoming one lists
        // received ones (shows the solicitor)
        if (loaderId == OutgoingSolicitationFragment.LOADER_ID) {
            holder.to.setText(context.getString(R.string.to, sol.approver.get()));
            holder.to.setVisibility(View.VISIBLE);
            holder.from.setVisibility(View.GONE);
        }
        else if (loaderId == IncomingSolicitationFragment.LOADER_ID) {
            holder.from.setText(context.getString(R.string.from, sol.solicitor.get()));
            holder.to.setVisibility(View.GONE);
            holder.from.setVisibility(View.VISIBLE);
        }

        // The bound records stay on the holder so that code with only the row view can reach them.
        holder.solicitation = sol;
        holder.reply = reply;

    }


    /**
     * Marks both the replies and the solicitation read before the dialog shows, so they stay read
     * even if the user cancels.
     */
    private void rejectBtnTappedHandler(final Context context, String docName, String from, final String solicitationId){
        Log.d(LogUtil.getTag(), "In rejectBtnTappedHandler solicitationId " + solicitationId);
        LicenseReplies.markAsRead(solFrag.getContext(), solicitationId);
        LicenseSolicitations.markAsRead(solFrag.getContext(), solicitationId);

        String msg = act.getString(R.string.license_request_reject_prompt, from, docName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.approve_access)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LogUtil.getTag(), "In onClick of rejectBtnTappedHandler activity " + act + " context " + context);

                        // Builds a REJECTED reply for this solicitation id and hands it to the
                        // shared send-license-reply operation; the row changes only after the
                        // reply reaches the local tables.
                        SendLicenseReplyInput p = new SendLicenseReplyInput();
                        p.solicitationId.set(solicitationId);
                        p.result.set(LicenseResult.REJECTED);
                        Log.d(LogUtil.getTag(), "p.result: " + p.result.get().toString());
                        BaseOperations.SEND_LICENSE_REPLY.start(context, p);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();

    }



    /**
     * Does the same as the reject handler, but also refreshes the list and the unread count at
     * once; the cast requires the fragment to be hosted by MainActivity.
     */
    private void approveBtnTappedHandler(final Context context, String docName, String from, final String solicitationId){
        Log.d(LogUtil.getTag(), "In approveBtnTappedHandler solicitationId " + solicitationId);
        LicenseReplies.markAsRead(solFrag.getContext(), solicitationId);
        LicenseSolicitations.markAsRead(solFrag.getContext(), solicitationId);
        solFrag.mAdapter.notifyDataSetChanged();
        ((MainActivity)solFrag.getActivity()).refreshUnreadCount();

        String msg = act.getString(R.string.license_request_approve_prompt, from, docName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.approve_access)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LogUtil.getTag(), "In onClick of approveBtnTappedHandler activity " + act + " context " + context);

                        // Same request as in the reject flow, with an ACCEPTED result.
                        SendLicenseReplyInput p = new SendLicenseReplyInput();
                        p.solicitationId.set(solicitationId);
                        p.result.set(LicenseResult.ACCEPTED);
                        Log.d(LogUtil.getTag(), "p.result: " + p.result.get().toString());
                        BaseOperations.SEND_LICENSE_REPLY.start(context, p);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false with the parent gives the item its layout parameters without attaching it,
        // since the list adds the returned view itself.
        View v = mInflater.inflate(R.layout.message_list_item, parent, false);
        v.setTag(new ViewHolder(v));
        return v;
    }
}
