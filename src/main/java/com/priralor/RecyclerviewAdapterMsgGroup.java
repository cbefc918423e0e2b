/*
 * Binds the messages of a group chat, each with text, sender name, sender key and a time string in
 * epoch milliseconds. A message whose key equals the signed-in user's uid goes into the user-side
 * layout, and any other goes into the friend-side layout with its sender's name. Times print as
 * hh:mm a, and a date header marks the first message and each change of calendar day. Only the
 * user's own messages carry a delete marker. A long click sets the adapter-wide check flag, and
 * after that clicks toggle the item's checked flag and marker and tell GroupMsgActivity through
 * onSelectionChanged.
 */
package com.priralor;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

 class RecyclerviewAdapterMsgGroup extends RecyclerView.Adapter<RecyclerviewAdapterMsgGroup.CustomViewHolder>{

    /**
     * Static, so every instance shares one list and constructing a new adapter replaces it for all
     * of them; the checked flags set by clicks are stored in its items.
     */
    public static List<ListdataMsgGroup> feedItemList;
    private Context mContext;
    View view;
    String user_id,user_num;

    public RecyclerviewAdapterMsgGroup(Context context, List<ListdataMsgGroup> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myview_msg_group, null);
        return new CustomViewHolder(view);
    }
    /**
     * Selection mode for the whole list; a long click sets it and nothing in this class clears it.
     */
    boolean check = false;
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        final ListdataMsgGroup feedItem = feedItemList.get(i);
        // getCurrentUser() must be non-null here, so binding needs a signed-in user.
        user_id = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user_num = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        // getTime() must hold a decimal count of milliseconds, or Long.parseLong throws
        // NumberFormatException.
        long time = Long.parseLong(feedItem.getTime());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        Date date = new Date(time);
        // Each branch hides the other side's views too, because holders are recycled between
        // messages from different senders.
        if(user_id.equals(feedItem.key_id)){
            customViewHolder.textContentUser.setVisibility(View.VISIBLE);
            customViewHolder.line_user.setVisibility(View.VISIBLE);
            customViewHolder.textContentFriend.setVisibility(View.GONE);
            customViewHolder.line_friend.setVisibility(View.GONE);
            // Message text is parsed as HTML. The eight &#160; entities append non-breaking spaces
            // that don't collapse or wrap.
            customViewHolder.textContentUser.setText(Html.fromHtml(feedItem.getMsg()+" &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
            customViewHolder.textContentUserDate.setText(timeFormat.format(date));
        }else{
            customViewHolder.textContentUser.setVisibility(View.GONE);
            customViewHolder.line_user.setVisibility(View.GONE);
            customViewHolder.textContentFriend.setVisibility(View.VISIBLE);
            customViewHolder.line_friend.setVisibility(View.VISIBLE);
            // Only other senders' bubbles show a name; own messages go to the user side, which has
            // no name field.
            customViewHolder.textContentFriendName.setText(feedItem.getName());
            customViewHolder.textContentFriend.setText(Html.fromHtml(feedItem.getMsg()+" &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
            customViewHolder.textContentFriendDate.setText(timeFormat.format(date));
        }
        // A recycled holder may still show another message's selection
        customViewHolder.line_delete_user.setVisibility(feedItem.getChecked() ? View.VISIBLE : View.GONE);

        // A long click turns on selection mode
        customViewHolder.line_user.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Sets selection mode for every row at once, not only this one.
                check=true;
                if(!check && user_id.equals(feedItem.getKey_id())){

                if(customViewHolder.line_delete_user.isShown()){
                    customViewHolder.line_delete_user.setVisibility(View.GONE);
                    feedItemList.get(i).setChecked(false);
                    GroupMsgActivity mgr = GroupMsgActivity.getInstance();
                    if ( mgr != null)
                    {
                        mgr.onSelectionChanged();
                    }
                }
                else {
                    customViewHolder.line_delete_user.setVisibility(View.VISIBLE);
                    feedItemList.get(i).setChecked(true);
                    GroupMsgActivity mgr = GroupMsgActivity.getInstance();
                    if ( mgr != null)
                    {
                        mgr.onSelectionChanged();
                    }
                }}
                // Returning false leaves the long press unconsumed, so the click listener also
                // runs on release and, with check now true, toggles this row.
                return false;
            }
        });

        // Only the user's own messages can be selected
        customViewHolder.line_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored before the first long click. isShown() on the marker serves
                // as the current state, which the bind keeps in step with getChecked().
                if(check) {
            if(!user_id.equals(feedItem.getKey_id())){

            }
            else{

            if (customViewHolder.line_delete_user.isShown()) {
                customViewHolder.line_delete_user.setVisibility(View.GONE);
                // The checked flag is kept on the list item, and onSelectionChanged runs on both
                // select and deselect.
                feedItemList.get(i).setChecked(false);
                GroupMsgActivity mgr = GroupMsgActivity.getInstance();
                if (mgr != null) {
                    mgr.onSelectionChanged();
                }
            } else {
                customViewHolder.line_delete_user.setVisibility(View.VISIBLE);
                // i is the position captured at bind time, so rows must be rebound after inserts
                // or removals for it to still name this message.
                feedItemList.get(i).setChecked(true);
                GroupMsgActivity mgr = GroupMsgActivity.getInstance();
                if (mgr != null) {
                    mgr.onSelectionChanged();
                }
            }}}
            }
        });



        // Date header: shown unless the previous message is on the same day
        long out = 0;
        // out stays 0 at position 0, which forces a header on the first message; a previous time
        // of exactly 0 would do the same.
        if(i>0)
            out = Long.parseLong(feedItemList.get(i - 1).getTime());

        // Day name, month name, day of month and year, in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
        if(out==0) {
            customViewHolder.date_try.setVisibility(View.VISIBLE);
            customViewHolder.date_try.setText(dateFormat.format(date));
            Log.i("Date",dateFormat.format(date));
        }
        else{
            boolean hasSameDay=false;

            // Both calendars use the device's default time zone, so day boundaries are local.
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTimeInMillis(Long.parseLong(feedItemList.get(i).getTime()));
            calendar2.setTimeInMillis(out);

            // Year and day of the year are compared, so the messages of one day share a header
            // and the next day gets its own.
            hasSameDay = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)&&
                    calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);

            // Example: 23:50 on one day and 00:10 on the next differ in DAY_OF_YEAR, so the second
            // message gets its own header.
            if(hasSameDay){
                customViewHolder.date_try.setVisibility(View.GONE);
                // The text is cleared as well so a recycled holder carries no header from another
                // day.
                customViewHolder.date_try.setText("");
            }
            else{
                customViewHolder.date_try.setVisibility(View.VISIBLE);
                customViewHolder.date_try.setText(dateFormat.format(date));
                Log.i("Date1",dateFormat.format(date));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared static list, which the constructor of the latest instance assigned.
        return feedItemList.size();
    }

    /**
     * Static, so holders keep no reference to the adapter; the listeners created in
     * onBindViewHolder reach check and feedItemList instead.
     */
    static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView textContentUser,
                textContentUserDate,
                textContentFriend,
                textContentFriendName,
                textContentFriendDate,date_try;
        LinearLayout line_user, line_friend,line_delete_user;


        public CustomViewHolder(View view) {
            super(view);
            this.date_try = view.findViewById(R.id.date_try);
            this.textContentUser = view.findViewById(R.id.textContentUser);
            this.textContentFriendName = view.findViewById(R.id.textContentFriendName);
            this.textContentUserDate = view.findViewById(R.id.textContentUserDate);
            this.textContentFriend = view.findViewById(R.id.textContentFriend);
            this.textContentFriendDate = view.findViewById(R.id.textContentFriendDate);
            this.line_friend = view.findViewById(R.id.line_friend);
            this.line_user = view.findViewById(R.id.line_user);
            this.line_delete_user = view.findViewById(R.id.line_delete_user);
        }
    }
}
