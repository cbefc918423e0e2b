/*
 * Lists contacts to choose for a new group, showing each contact's name and avatar. Binding a row
 * reads the contact's Users record once, and only then arms the row's click. The click toggles the
 * pick by reading GroupContacts/<uid>/<contact> and writing either the whole user record or null.
 * These copies are what the picked-contacts row and group creation later read, and showAvatar is
 * shared with RecyclerviewGroupContactAdapterOne.
 */
package com.priralor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts to pick for a group. A tap copies the contact's "Users" record into
 * GroupContacts/<uid>/<key>, or removes it from there when it is already picked.
 */
public class RecyclerviewGroupContactAdapter extends RecyclerView.Adapter<RecyclerviewAdapter.CustomViewHolder>{

    private List<Listdata> feedItemList;
    /**
     * Set from the signed-in user on every bind, so binding requires a signed-in user.
     */
    String user_id;

    public RecyclerviewGroupContactAdapter(Context context, List<Listdata> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public RecyclerviewAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myview_contact, null);
        return new RecyclerviewAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerviewAdapter.CustomViewHolder customViewHolder, int i) {
        final Listdata feedItem = feedItemList.get(i);
        user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        customViewHolder.txt_title.setText(feedItem.getName());
        final DatabaseReference pick = FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).child(feedItem.getKey_id());
        FirebaseDatabase.getInstance().getReference("Users").child(feedItem.getKey_id()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot user) {
                showAvatar(customViewHolder, user);
                // The click is set only after the user's record arrives, so a toggle always has
                // the record to copy.
                customViewHolder.line_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pick.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot picked) {
                                // Reading first decides the direction: no value means not picked,
                                // so the record is written; any value means picked, and writing
                                // null deletes it.
                                pick.setValue(picked.getValue() == null ? user.getValue() : null);
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                Log.w("Error", "Failed to read pick", error.toException());
                            }
                        });
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("Error", "Failed to read user", error.toException());
            }
        });
    }

    /** Shows the Base64 avatar of a user record in the row's image. */
    static void showAvatar(RecyclerviewAdapter.CustomViewHolder customViewHolder, DataSnapshot user) {
        // The avtar child is Base64 text; its decoded bytes go whole to BitmapFactory, which
        // returns null if they are not an image.
        byte[] decodedString = Base64.decode(user.child("avtar").getValue(String.class), Base64.DEFAULT);
        customViewHolder.profile_image.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    public void setFilter(List<Listdata> models){
        // Copies models into a new list, so later changes to the caller's list do not touch this
        // adapter, then redraws all rows.
        feedItemList = new ArrayList<>();
        feedItemList.addAll(models);
        notifyDataSetChanged();
    }
}
