/*
 * Binds the messages of one chat, each with text, a time string in epoch milliseconds and a sender
 * key. A message whose key equals the signed-in user's uid goes into the friend-side layout, and
 * any other goes into the user-side layout. Each shows its time as hh:mm a, and a date header
 * appears above the first message and above each one that begins a new calendar day. Selection for
 * deletion lives in each item's checked flag. A long click sets the adapter-wide check flag, and
 * after that plain clicks toggle a row's delete marker and its flag, then tell MessageActivity
 * through onSelectionChanged.
 */
package com.priralor;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

 class RecyclerviewAdapterMsg extends RecyclerView.Adapter<RecyclerviewAdapterMsg.CustomViewHolder>{

    /**
     * Static, so every instance and any other class share one list, and constructing a new adapter
     * replaces it for all of them. The checked flags set by clicks are stored in its items.
     */
    public static List<ListdataMsg> feedItemList;
    private Context mContext;
    View view;
    String user_id,user_num;

    public RecyclerviewAdapterMsg(Context context, List<ListdataMsg> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myview_msg, null);
        return new CustomViewHolder(view);
    }
    /**
     * Selection mode for all rows at once: false until any long click sets it, and nothing in this
     * class sets it back, so from then on clicks toggle selection.
     */
    boolean check = false;
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        final ListdataMsg feedItem = feedItemList.get(i);
        // getCurrentUser() is dereferenced without a check, so binding needs a signed-in user.
        user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user_num = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        // getTime() must hold a decimal count of milliseconds; any other text makes Long.parseLong
        // throw NumberFormatException and the bind fails.
        long time = Long.parseLong(feedItem.getTime());
        // hh is the 12-hour clock and a the AM/PM marker of the default locale, so 13:05 prints as
        // 01:05 PM.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        Date date = new Date(time);
        // Each branch hides the other side's views as well as showing its own, because a recycled
        // holder may last have shown a message from the other sender.
        if(user_id.equals(feedItem.key_id)){
            customViewHolder.textContentUser.setVisibility(View.GONE);
            customViewHolder.line_user.setVisibility(View.GONE);
            customViewHolder.textContentFriend.setVisibility(View.VISIBLE);
            customViewHolder.line_friend.setVisibility(View.VISIBLE);
            // The text is parsed as HTML, so markup in a message is rendered. The eight &#160;
            // entities add non-breaking spaces that are neither collapsed nor wrapped.
            customViewHolder.textContentFriend.setText(Html.fromHtml(feedItem.getMsg()+" &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
            customViewHolder.textContentFriendDate.setText(timeFormat.format(date));
        }else{
            customViewHolder.textContentUser.setVisibility(View.VISIBLE);
            customViewHolder.line_user.setVisibility(View.VISIBLE);
            customViewHolder.textContentFriend.setVisibility(View.GONE);
            customViewHolder.line_friend.setVisibility(View.GONE);
            customViewHolder.textContentUser.setText(Html.fromHtml(feedItem.getMsg()+" &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
            customViewHolder.textContentUserDate.setText(timeFormat.format(date));
            customViewHolder.date_try.setVisibility(View.GONE);
        }
        // A recycled holder may still show another message's selection
        customViewHolder.line_delete_friend.setVisibility(feedItem.getChecked() ? View.VISIBLE : View.GONE);
        customViewHolder.line_delete_user.setVisibility(feedItem.getChecked() ? View.VISIBLE : View.GONE);

        // A long click turns on selection mode
        customViewHolder.line_friend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The flag is adapter-wide, so one long click puts every row, not just this one,
                // into selection mode.
                check=true;
                if(!check){
                if(customViewHolder.line_delete_friend.isShown()){
                    customViewHolder.line_delete_friend.setVisibility(View.GONE);
                    feedItemList.get(i).setChecked(false);
                    MessageActivity mgr = MessageActivity.getInstance();
                    if ( mgr != null )
                    {
                        mgr.onSelectionChanged();
                    }
                }
                else {
                    customViewHolder.line_delete_friend.setVisibility(View.VISIBLE);
                    feedItemList.get(i).setChecked(true);
                    MessageActivity mgr = MessageActivity.getInstance();
                    if ( mgr != null )
                    {
                        mgr.onSelectionChanged();
                    }
                }}
                // Returning false leaves the long press unconsumed, so on release the click
                // listener also runs and, with check now true, toggles this row.
                return false;
            }
        });

        // Ignored until selection mode is on. isShown() on the marker serves as the current state,
        // and the bind above keeps the marker in step with getChecked().
        customViewHolder.line_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(check) {
                    if (customViewHolder.line_delete_friend.isShown()) {
                        customViewHolder.line_delete_friend.setVisibility(View.GONE);
                        // i is the position captured at bind time, so rows must be rebound after
                        // inserts or removals for it to still name this message.
                        feedItemList.get(i).setChecked(false);
                        MessageActivity mgr = MessageActivity.getInstance();
                        if (mgr != null) {
                            // onSelectionChanged runs on both select and deselect. It is skipped
                            // when getInstance() returns null.
                            mgr.onSelectionChanged();
                        }
                    } else {
                        customViewHolder.line_delete_friend.setVisibility(View.VISIBLE);
                        feedItemList.get(i).setChecked(true);
                        MessageActivity mgr = MessageActivity.getInstance();
                        if (mgr != null) {
                            mgr.onSelectionChanged();
                        }
                    }
                }
            }
        });

        // Same toggle for the user-side bubble, through line_delete_user; both markers follow the
        // same checked flag, so a message can be selected whichever side shows it.
        customViewHolder.line_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(check) {
                    if (customViewHolder.line_delete_user.isShown()) {
                        customViewHolder.line_delete_user.setVisibility(View.GONE);
                        feedItemList.get(i).setChecked(false);
                        MessageActivity mgr = MessageActivity.getInstance();
                        if (mgr != null) {
                            mgr.onSelectionChanged();
                        }
                    } else {
                        customViewHolder.line_delete_user.setVisibility(View.VISIBLE);
                        feedItemList.get(i).setChecked(true);
                        MessageActivity mgr = MessageActivity.getInstance();
                        if (mgr != null) {
                            mgr.onSelectionChanged();
                        }
                    }
                }
            }
        });

        customViewHolder.line_user.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                check=true;
                if(!check){

                if(customViewHolder.line_delete_user.isShown()){
                    customViewHolder.line_delete_user.setVisibility(View.GONE);
                    feedItemList.get(i).setChecked(false);
                    MessageActivity mgr = MessageActivity.getInstance();
                    if ( mgr != null)
                    {
                        mgr.onSelectionChanged();
                    }
                }
                else {
                    customViewHolder.line_delete_user.setVisibility(View.VISIBLE);
                    feedItemList.get(i).setChecked(true);
                    MessageActivity mgr = MessageActivity.getInstance();
                    if ( mgr != null)
                    {
                        mgr.onSelectionChanged();
                    }
                }}
                // As on the friend side, returning false lets the click listener toggle this row
                // when the press is released.
                return false;
            }
        });



        // Date header: shown unless the previous message is on the same day
        long out = 0;
        // out stays 0 at position 0, which forces a header on the first message; a previous time
        // of exactly 0 would force one too.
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

            // Calendar.getInstance() uses the device's default time zone, so "same day" is judged
            // in local time.
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTimeInMillis(Long.parseLong(feedItemList.get(i).getTime()));
            calendar2.setTimeInMillis(out);

            // Year and day of the year are compared, so the messages of one day share a header
            // and the next day gets its own.
            hasSameDay = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)&&
                    calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);

            // Example: a previous message at 23:50 and this one at 00:10 the next day differ in
            // DAY_OF_YEAR, so the header shows. Two messages a year apart on the same day of the
            // year differ in YEAR and also get one.
            if(hasSameDay){
                customViewHolder.date_try.setVisibility(View.GONE);
                // Clearing the text too keeps a recycled holder from carrying another day's
                // header.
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
        // Counts the shared static list, so it follows whichever adapter assigned that list last.
        return feedItemList.size();
    }

     /**
      * Not static, so each holder keeps a reference to its adapter.
      */
     class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView textContentUser,
                textContentUserDate,
                textContentFriend,
                textContentFriendName,
                textContentFriendDate,date_try;
        LinearLayout line_date_try, line_delete_friend, line_delete_user;
        FrameLayout line_friend,line_user;

        public CustomViewHolder(View view) {
            super(view);
            this.textContentUser = view.findViewById(R.id.textContentUser);
            this.textContentUserDate = view.findViewById(R.id.textContentUserDate);
            this.textContentFriend = view.findViewById(R.id.textContentFriend);
            this.textContentFriendDate = view.findViewById(R.id.textContentFriendDate);
            this.date_try = view.findViewById(R.id.date_try);
            this.line_friend = view.findViewById(R.id.line_friend);
            this.line_user = view.findViewById(R.id.line_user);
            this.line_date_try = view.findViewById(R.id.line_date_try);
            this.line_delete_friend = view.findViewById(R.id.line_delete_friend);
            this.line_delete_user = view.findViewById(R.id.line_delete_user);
        }
    }
}
