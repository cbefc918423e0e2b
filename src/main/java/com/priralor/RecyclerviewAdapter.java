/*
 * Shows one row per contact and fills it from the contact's record under Users in the Firebase
 * Realtime Database, not from the list item, which only supplies the key. Each bind attaches a
 * value listener to that record and keeps it on the holder. The next bind of the same holder
 * removes it first, so a holder has at most one live listener. Every snapshot sets the name,
 * decodes the Base64 avatar and wires the row's click to open MessageActivity with the contact's
 * fields as extras. setFilter swaps in a copy of a new list and redraws every row.
 */
package com.priralor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerviewAdapter extends RecyclerView.Adapter<RecyclerviewAdapter.CustomViewHolder>{

    /**
     * Rows in display order; getItemCount and onBindViewHolder index into it. The constructor
     * keeps the caller's list itself, while setFilter replaces it with a new copy.
     */
    private List<Listdata> feedItemList;
    private Context mContext;
    /**
     * Row view inflated most recently by onCreateViewHolder; the click handler takes the context
     * for starting MessageActivity from it.
     */
    View view;
    String user_id,user_num;

    public RecyclerviewAdapter(Context context, List<Listdata> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myview_contact, null);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
        final Listdata feedItem = feedItemList.get(i);
        // getCurrentUser() is dereferenced without a check, so binding needs a signed-in user;
        // String.valueOf turns a null phone number into the text "null".
        user_id = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user_num = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        // The item's key id names the contact's record under Users; the same id is later passed on
        // as the key_id extra.
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("Users").child(feedItem.getKey_id());
        // The listener of the row this holder showed before is taken off, so it can't overwrite
        // this row. This one runs again on every change to the record, so name, avatar and click
        // extras follow the latest data.
        if (customViewHolder.listener != null) {
            customViewHolder.myRef.removeEventListener(customViewHolder.listener);
        }
        // Reference and listener are stored together so the next bind can detach this listener
        // from the reference it was added to.
        customViewHolder.myRef = myRef;
        customViewHolder.listener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                customViewHolder.txt_title.setText(dataSnapshot.child("name").getValue(String.class));

                // The avtar child holds the picture as a Base64 string, which is turned back into
                // raw image bytes before BitmapFactory reads them.
                byte[] decodedString = Base64.decode(dataSnapshot.child("avtar").getValue(String.class), Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 asks for 2 bytes per pixel with no alpha, half of ARGB_8888's 4; a 100
                // by 100 image takes 20,000 bytes instead of 40,000.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                options.outHeight = 100;
                options.outWidth = 100;
                // decodeByteArray returns null for bytes it can't decode, and setImageBitmap(null)
                // then leaves the avatar empty.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                customViewHolder.profile_image.setImageBitmap(decodedByte);
                // Until the first snapshot for this contact arrives, a recycled row keeps whatever
                // click listener it had before.
                customViewHolder.line_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RecyclerviewAdapter.this.view.getContext(), MessageActivity.class);
                        intent.putExtra("name", dataSnapshot.child("name").getValue(String.class));
                        intent.putExtra("number", dataSnapshot.child("number").getValue(String.class));
                        intent.putExtra("email", dataSnapshot.child("email").getValue(String.class));
                        // key_id comes from the list item, the other extras from the snapshot that
                        // set this listener.
                        intent.putExtra("key_id", feedItem.getKey_id());
                        intent.putExtra("token", dataSnapshot.child("token").getValue(String.class));
                        RecyclerviewAdapter.this.view.getContext().startActivity(intent);
                    }
                });
            }

            // The row keeps what it last showed; no read is retried here.
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("RecyclerviewAdapter", "onCancelled", error.toException());
            }
        });
        // The signed-in user is not listed as a contact
        if(feedItem.getKey_id().equals(user_id))
            customViewHolder.line_click.setVisibility(View.GONE);
        else
            customViewHolder.line_click.setVisibility(View.VISIBLE);


    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Later changes to the caller's models list don't reach the rows until setFilter runs again.
     * notifyDataSetChanged rebinds every visible row, which also moves each holder's listener to
     * its new contact. An empty list shows no rows.
     */
    public void setFilter(List<Listdata> models){
        feedItemList =new ArrayList<>();
        feedItemList.addAll(models);
        notifyDataSetChanged();
    }

    /**
     * Besides its views, each holder owns the Firebase reference and listener of the contact it
     * currently shows, so the next onBindViewHolder can detach them.
     */
    static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView txt_title;
        CircleImageView profile_image;
        LinearLayout line_click;
        View clr_view;
        DatabaseReference myRef;
        ValueEventListener listener;
        public CustomViewHolder(View view) {
            super(view);
            this.txt_title = view.findViewById(R.id.txt_id);
            this.line_click = view.findViewById(R.id.line_click);
            this.profile_image = view.findViewById(R.id.profile_image);
        }
    }
}
