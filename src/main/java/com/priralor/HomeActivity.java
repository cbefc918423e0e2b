/*
 * Shows the signed-in user's contacts and groups in two lists, each kept live by its own database
 * listener. Contacts come from Contacts/<uid> and group names from UserGroup/<uid>, while
 * GroupMsgState/<uid> decides which groups show in bold. The group and unread listeners each
 * rebuild the group list from the shared groups and unread fields, so whichever fires last shows
 * the newest of both. All three listeners are removed in onDestroy, and the menu opens group
 * creation.
 */
package com.priralor;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher: the user's contacts, and the user's groups with the unread ones in bold.
 */
public class HomeActivity extends AppCompatActivity {

    Toolbar toolbar;
    RecyclerView recyclerview, recyclerview_group;
    List<Listdata> list;
    /**
     * Both start empty, not null, so the group adapter can bind if the unread listener fires
     * before the group listener.
     */
    List<String> groups = new ArrayList<>();
    Set<String> unread = new HashSet<>();
    String user_id;
    /**
     * Kept so onDestroy can detach each listener from the same path it was attached to.
     */
    ValueEventListener contactsListener, groupsListener, unreadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Requires a signed-in user; this uid keys all three database paths below.
        user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview_group = findViewById(R.id.recyclerview_group);
        recyclerview_group.setLayoutManager(new LinearLayoutManager(this));

        // read the contacts and set adapter
        contactsListener = FirebaseDatabase.getInstance().getReference("Contacts").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A fresh list and adapter on every change, so removed contacts disappear; each
                // row keeps the contact's database key as its user id.
                list = new ArrayList<>();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    Listdata listdata = new Listdata();
                    listdata.setName(postSnapshot.child("name").getValue(String.class));
                    listdata.setKey_id(postSnapshot.getKey());
                    list.add(listdata);
                }
                recyclerview.setAdapter(new RecyclerviewAdapter(HomeActivity.this, list));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("Error", "Failed to read contacts", error.toException());
            }
        });

        groupsListener = FirebaseDatabase.getInstance().getReference("UserGroup").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Only the child keys are used, since the key is the group name, whatever value it
                // stores.
                groups = new ArrayList<>();
                for (DataSnapshot group : snapshot.getChildren()) {
                    groups.add(group.getKey());
                }
                // GroupAdapter reads groups and unread when it binds, so it always shows the
                // current contents of both fields.
                recyclerview_group.setAdapter(new GroupAdapter());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("Error", "Failed to read groups", error.toException());
            }
        });

        // a group whose state is "true" has unread messages
        unreadListener = FirebaseDatabase.getInstance().getReference("GroupMsgState").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                unread = new HashSet<>();
                for (DataSnapshot state : snapshot.getChildren()) {
                    // Only the exact string true counts; any other value leaves the group in
                    // normal type.
                    if ("true".equals(state.getValue(String.class))) {
                        unread.add(state.getKey());
                    }
                }
                recyclerview_group.setAdapter(new GroupAdapter());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("Error", "Failed to read group state", error.toException());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal must use the same paths as in onCreate, or the listeners stay attached after the
        // activity is gone.
        FirebaseDatabase.getInstance().getReference("Contacts").child(user_id).removeEventListener(contactsListener);
        FirebaseDatabase.getInstance().getReference("UserGroup").child(user_id).removeEventListener(groupsListener);
        FirebaseDatabase.getInstance().getReference("GroupMsgState").child(user_id).removeEventListener(unreadListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_new_group) {
            Intent intent = new Intent(HomeActivity.this, NewGroupActivity.class);
            // Opens NewGroupActivity with group_type set to new_group; other menu items fall
            // through to the default handling.
            intent.putExtra("group_type", "new_group");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The user's groups; a tap opens the group's chat.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerviewAdapter.CustomViewHolder> {

        @Override
        public RecyclerviewAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Reuses the contact row layout and view holder, so group rows look like contact rows.
            return new RecyclerviewAdapter.CustomViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myview_contact, null));
        }

        @Override
        public void onBindViewHolder(RecyclerviewAdapter.CustomViewHolder customViewHolder, int i) {
            // Captured as final so the click handler opens the group this row showed when it was
            // bound.
            final String group_name = groups.get(i);
            customViewHolder.txt_title.setText(group_name);
            // The typeface is set both ways because rows are recycled; setting only bold would
            // leave a reused row bold for a group with no unread messages.
            customViewHolder.txt_title.setTypeface(null, unread.contains(group_name) ? Typeface.BOLD : Typeface.NORMAL);
            customViewHolder.line_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeActivity.this, GroupMsgActivity.class);
                    intent.putExtra("group_name", group_name);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the groups list as it is when asked; a new list from the listener always
            // comes with a new adapter.
            return groups.size();
        }
    }
}
