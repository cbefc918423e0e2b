/*
 * Shows a list of group members in a RecyclerView. Each row shows the member type straight from
 * the list item, then fills in the member's name when a one-time read of Users/<key_id> returns.
 * The adapter keeps the caller's list rather than a copy, so changes to that list show only after
 * the caller notifies the adapter.
 */
package com.priralor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

/**
 * Group member list adapter: each member's name, read from the "Users" node, and member type.
 */
public class GroupParticipantsAdapter extends RecyclerView.Adapter<GroupParticipantsAdapter.CustomViewHolder>{

    private List<GroupParticipants> feedItemList;

    public GroupParticipantsAdapter(Context context, List<GroupParticipants> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myview_participant, null);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
        // The type is set at once, but txt_title is not reset here, so it keeps whatever text it
        // had until the read below returns.
        final GroupParticipants feedItem = feedItemList.get(i);
        customViewHolder.txt_type.setText(feedItem.getP_type());
        FirebaseDatabase.getInstance().getReference("Users").child(feedItem.getKey_id()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing name child gives null, which leaves the row's title empty.
                customViewHolder.txt_title.setText(dataSnapshot.child("name").getValue(String.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("Error", "Failed to read user", error.toException());
            }
        });
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Holds the two text views of one member row, looked up once when the row is created.
     */
    static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView txt_title, txt_type;

        public CustomViewHolder(View view) {
            super(view);
            this.txt_title = view.findViewById(R.id.txt_id);
            this.txt_type = view.findViewById(R.id.txt_type);
        }
    }
}
