/*
 * Creates a new group from a typed name and the contacts already picked under GroupContacts/<uid>.
 * A live listener shows the picks in a horizontal row. Pressing send checks the name, then starts
 * two one-time reads: the user's own record makes the user the group's Owner, and each pick
 * becomes a Chatter, gets the group marked unread and is added to one notification. The picks are
 * then cleared, and the app returns to a fresh HomeActivity task.
 */
package com.priralor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Names and creates a new group: the user becomes its Owner and every contact picked in
 * GroupContacts/<uid> a Chatter.
 */
public class NewGroupSubActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    ImageView img_back;
    TextView txt_title;
    LinearLayout btn_send;
    EditText edt_msg;
    RecyclerView recyclerview;
    List<ListdataOne> list_one;
    /**
     * group_name is set on each send and read by addMember, so both reads write under the same
     * name.
     */
    String user_id, user_name, group_name;
    ValueEventListener picksListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_msg);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txt_title = findViewById(R.id.txt_title);
        txt_title.setText("New Group");

        user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

        edt_msg = findViewById(R.id.edt_msg);
        edt_msg.setHint("Group name");
        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);

        // the picks, side by side
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        picksListener = FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Rebuilt on every change, so unpicking updates this row; only the keys are kept,
                // and the row adapter reads each pick's name and avatar itself.
                list_one = new ArrayList<>();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    ListdataOne listdata = new ListdataOne();
                    listdata.setKey_id(postSnapshot.getKey());
                    list_one.add(listdata);
                }
                recyclerview.setAdapter(new RecyclerviewGroupContactAdapterOne(NewGroupSubActivity.this, list_one));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Error", "Failed to read picks", databaseError.toException());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Trimmed first, so "  Team " becomes "Team" and a name of only spaces is rejected by the
        // check below.
        group_name = edt_msg.getText().toString().trim();
        if (group_name.isEmpty()) {
            Toast.makeText(this, "Enter a group name", Toast.LENGTH_SHORT).show();
            return;
        }

        FirebaseDatabase.getInstance().getReference("Users").child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // user_name is saved here for the notification title sent by the picks read.
                user_name = dataSnapshot.child("name").getValue(String.class);
                addMember(dataSnapshot, "Owner");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Error", "Failed to read user", databaseError.toException());
            }
        });

        // the picks are read once here, before they are cleared below
        FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONArray array = new JSONArray();
                for (DataSnapshot pick : dataSnapshot.getChildren()) {
                    addMember(pick, "Chatter");
                    // Marks the new group as unread for this member, so HomeActivity shows it in
                    // bold.
                    FirebaseDatabase.getInstance().getReference("GroupMsgState").child(pick.getKey()).child(group_name).setValue("true");

                    HashMap<String, String> notiificationMap = new HashMap<>();
                    notiificationMap.put("sender_id", pick.getKey());
                    // A pick is a copy of the contact's Users record, so its number, email, name
                    // and token children are available here.
                    notiificationMap.put("sender_number", pick.child("number").getValue(String.class));
                    notiificationMap.put("sender_email", pick.child("email").getValue(String.class));
                    notiificationMap.put("sender_name", pick.child("name").getValue(String.class));
                    notiificationMap.put("token", pick.child("token").getValue(String.class));
                    array.put(new JSONObject(notiificationMap));
                }
                // One request covers every pick; with no picks the array is empty.
                NewGroupActivity.sendGroupNotification(NewGroupSubActivity.this, array, group_name, user_name);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Error", "Failed to read picks", databaseError.toException());
            }
        });

        // Clears the picks so the next group starts with none; the single reads above were issued
        // first.
        FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).removeValue();
        Intent intent = new Intent(NewGroupSubActivity.this, HomeActivity.class);
        // Clears the back stack, so back from HomeActivity does not return to the group creation
        // screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live picks listener; the one-time reads need no removal.
        FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).removeEventListener(picksListener);
    }

    // a member entry is a copy of the user's record with the member type, and the group is accepted
    private void addMember(DataSnapshot user, String type) {
        // Copies every child of the user's record, then adds type and key_id; for example, a pick
        // {name, token} is stored as {name, token, type: Chatter, key_id: <its uid>}.
        Map<String, Object> member = new HashMap<>((Map<String, Object>) user.getValue());
        member.put("type", type);
        member.put("key_id", user.getKey());
        // The group name is the key, so reusing an existing name adds members to that existing
        // group.
        FirebaseDatabase.getInstance().getReference("GroupMessage").child(group_name).child("members").child(user.getKey()).setValue(member);
        // Writes accept for the group in each member's UserGroup list, which makes it appear in
        // that member's HomeActivity group list.
        FirebaseDatabase.getInstance().getReference("UserGroup").child(user.getKey()).child(group_name).setValue("accept");
    }
}
