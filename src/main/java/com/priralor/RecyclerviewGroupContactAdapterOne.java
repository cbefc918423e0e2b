/*
 * Shows the contacts already picked for a new group as a row of names and avatars. Each bind reads
 * the pick's own copy of the user record from GroupContacts/<uid>/<key> once, and a tap deletes
 * that copy. The live listener in NewGroupSubActivity then rebuilds this list without it.
 */
package com.priralor;

import android.content.Context;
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

import java.util.List;

/**
 * The contacts picked for a group, from GroupContacts/<uid>. A tap unpicks the contact.
 */
public class RecyclerviewGroupContactAdapterOne extends RecyclerView.Adapter<RecyclerviewAdapter.CustomViewHolder>{

    private List<ListdataOne> feedItemList;

    public RecyclerviewGroupContactAdapterOne(Context context, List<ListdataOne> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public RecyclerviewAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myview_contact, null);
        return new RecyclerviewAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerviewAdapter.CustomViewHolder customViewHolder, int i) {
        // Requires a signed-in user; the path is fixed per bind, so the click below removes the
        // same pick this row shows.
        String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        final DatabaseReference pick = FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).child(feedItemList.get(i).getKey_id());
        pick.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Name and avatar come from the stored copy, not from Users, so they are as they
                // were when the contact was picked.
                customViewHolder.txt_title.setText(dataSnapshot.child("name").getValue(String.class));
                RecyclerviewGroupContactAdapter.showAvatar(customViewHolder, dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("Error", "Failed to read pick", error.toException());
            }
        });
        // Set at once, unlike the picker adapter, because removal needs only the path.
        customViewHolder.line_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pick.removeValue();
            }
        });
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }
}
