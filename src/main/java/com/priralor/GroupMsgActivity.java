/*
 * Runs the chat screen of one group. Opening it marks the user's GroupMsgState entry for the group
 * as "false", caches the user's display name from Users, and keeps a live listener on
 * GroupMessage/<group>/message that rebuilds the message list on each change. Sending pushes a
 * message, then reads the members once to mark every other member's state "true" and to post one
 * notification request through Volley. onSelectionChanged reads checked rows from
 * RecyclerviewAdapterMsgGroup's static feedItemList to drive deletion of selected messages, and
 * onDestroy detaches all three listeners.
 */
package com.priralor;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMsgActivity extends AppCompatActivity implements View.OnClickListener{

    Toolbar toolbar;
    ImageView img_back,img_delete;
    TextView txt_title;

    LinearLayout btn_send;
    EditText edt_msg;

    /**
     * Static fields shared by every instance; each onCreate overwrites group_name and the two
     * preference values, and name follows the Users listener.
     */
    public static String group_name, login_user_id,access_token, name;

    List<ListdataMsgGroup> list;
    RecyclerView recyclerview;
    DatabaseReference mDatabase,mDatabaseUsers;

    RecyclerviewAdapterMsgGroup recycler;

    /**
     * user_name is filled by userNameListener and used only in the notification title; it stays
     * null until the first callback arrives.
     */
    String user_id,user_num,user_name;

    /**
     * Live instance returned by getInstance; it is null before any onCreate and after the current
     * instance is destroyed.
     */
    static GroupMsgActivity instance = null;

    ValueEventListener nameListener, userNameListener, messageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_msg);
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.home);
        setSupportActionBar(toolbar);

        img_back = findViewById(R.id.img_back);
        img_delete = findViewById(R.id.img_delete);
        txt_title = findViewById(R.id.txt_title);

        // on back
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        user_id = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user_num = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());

        instance = this;

        group_name = getIntent().getStringExtra("group_name");
        txt_title.setText(group_name);

        // read shared preferences data
        SharedPreferences shared = getSharedPreferences("myloginapp", Context.MODE_PRIVATE);
        // Both values default to "Not Available" when missing and are sent unchanged with every
        // notification request.
        login_user_id = shared.getString("user_id", "Not Available");
        access_token = shared.getString("access_token", "Not Available");

        // set group msg state to false
        FirebaseDatabase.getInstance().getReference("GroupMsgState").child(user_id).child(group_name).setValue("false");

        // nameListener and userNameListener both watch Users/<uid>/name; name goes into each sent
        // message and user_name into the notification title, and both are null until their first
        // callback.
        nameListener = FirebaseDatabase.getInstance().getReference("Users").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {   // This method is called once with the initial value and again
                // whenever data at this location is updated.
                name = dataSnapshot.child("name").getValue(String.class);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.e("Error", "Failed to read user", error.toException());
            }
        });

        btn_send = findViewById(R.id.btn_send);
        edt_msg = findViewById(R.id.edt_msg);
        btn_send.setOnClickListener(this);

        mDatabase = FirebaseDatabase.getInstance().getReference("GroupMessage");

        recyclerview = findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // Stacking from the end lays out items from the bottom, so the newest messages, which come
        // last in the list, are the ones visible.
        manager.setStackFromEnd(true);
        recyclerview.setLayoutManager(manager);

        mDatabaseUsers = FirebaseDatabase.getInstance().getReference("Users");
        userNameListener = mDatabaseUsers.child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {   // This method is called once with the initial value and again
                // whenever data at this location is updated.
                user_name = dataSnapshot.child("name").getValue(String.class);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.e("Error", "Failed to read user", error.toException());
            }
        });

        getData();

    }

    private void getData() {
        // Children arrive in key order, and push() keys sort by creation time, so the list is
        // chronological; each change rebuilds the whole list and the adapter.
        messageListener = mDatabase.child(group_name+"/message").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                    list = new ArrayList<ListdataMsgGroup>();
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        String key = dataSnapshot.getKey();
                        Log.i("data",key);

                        ListdataMsgGroup listData = new ListdataMsgGroup();

                        String sender_name = dataSnapshot.child("name").getValue(String.class);
                        // key_id holds the sender's uid as written by sendMsg, while the snapshot
                        // key is the message's own push key, stored as msgkey_id.
                        String sender_id = dataSnapshot.child("key_id").getValue(String.class);
                        String msg = dataSnapshot.child("msg").getValue(String.class);
                        String time = dataSnapshot.child("time").getValue(String.class);

                        listData.setMsgkey_id(key);
                        listData.setName(sender_name);
                        listData.setKey_id(sender_id);
                        listData.setMsg(msg);
                        listData.setTime(time);

                        list.add(listData);

                    }
                    recycler = new RecyclerviewAdapterMsgGroup(GroupMsgActivity.this, list);
                    recyclerview.setAdapter(recycler);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.e("Error", "Failed to read user", error.toException());
            }
        });
    }

    public static GroupMsgActivity getInstance() {
        return instance;
    }

    /**
     * Collects the push keys of every checked row, shows the delete icon only when there is at
     * least one, and rebinds the icon's click handler to that set of keys. Example: with rows 0
     * and 2 checked, two keys are collected, the icon is visible, and a click removes both
     * messages.
     */
    public void onSelectionChanged(){
        final ArrayList<HashMap<String,String>>list = new ArrayList<>();
        ArrayList<String> arrayList = new ArrayList<String>();
        for(int i = 0; i< RecyclerviewAdapterMsgGroup.feedItemList.size(); i++){
            if(RecyclerviewAdapterMsgGroup.feedItemList.get(i).getChecked()){
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("data",RecyclerviewAdapterMsgGroup.feedItemList.get(i).getMsgkey_id());
                list.add(hashMap);

                arrayList.add(RecyclerviewAdapterMsgGroup.feedItemList.get(i).getMsgkey_id());
            }
        }

        // Each key is wrapped as a "data" entry and read back with optString when deleting;
        // arrayList only decides the icon's visibility.
        final List<JSONObject> jsonObjects = new ArrayList<>();
        for (HashMap<String,String> map: list) {
            jsonObjects.add(new JSONObject(map));
        }

        JSONArray array = new JSONArray(arrayList);
        if(array.length()==0){
            img_delete.setVisibility(View.GONE);
        }else{
            img_delete.setVisibility(View.VISIBLE);
        }

        // Replaced on every call, so a click deletes exactly the keys captured by the most recent
        // selection change.
        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < jsonObjects.size(); i++) {
                    String msgKey = jsonObjects.get(i).optString("data");

                    // Removing a message triggers messageListener, which rebuilds the list without
                    // it.
                    FirebaseDatabase.getInstance().getReference("GroupMessage").child(group_name+"/message").child(msgKey).removeValue();
                    img_delete.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // nav_com opens the group's detail screen and passes the same "group_name" extra that
        // GroupDetailActivity reads.
        if (id == R.id.nav_com) {
            Intent intent = new Intent(GroupMsgActivity.this,GroupDetailActivity.class);
            intent.putExtra("group_name",group_name);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (btn_send == view){
            // Empty text is ignored here; whitespace-only text passes this check and is then
            // dropped by the trim test in sendMsg, which leaves the field unchanged. Example: "  "
            // is not empty but trims to length 0, so nothing is sent.
            if(!edt_msg.getText().toString().isEmpty()) {
                sendMsg();
            }
        }
    }

    // send new message
    private void sendMsg() {
        String msg = edt_msg.getText().toString();
        // The send time is epoch milliseconds as a string, stored in the message and passed on to
        // the notification.
        final String time = String.valueOf(System.currentTimeMillis());

        if (msg.trim().length()>0){
            // The field is cleared only when a message is actually sent; the stored text is the
            // untrimmed input.
            edt_msg.setText("");

            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("GroupMessage");
            UserGroupMessages messages = new UserGroupMessages();
            messages.key_id = user_id;
            messages.msg = msg;
            messages.time = time;
            messages.name = name;

            // push() appends a child with a unique, time-ordered key under the group's message
            // node.
            ref.child(group_name).child("message").push().setValue(messages);

            // Members are read once after the write is requested, to spread the unread state and
            // the notification targets to everyone except the sender.
            FirebaseDatabase.getInstance().getReference().child("GroupMessage").child(group_name+"/members").addListenerForSingleValueEvent(new ValueEventListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    final ArrayList<HashMap<String,String>>list = new ArrayList<>();
                    for (DataSnapshot data : dataSnapshot.getChildren()) {

                        String key = data.getKey();

                        // skip the sender
                        if(key.equals(user_id)){
                        }else {
                            // Each recipient becomes a map of its id plus the number, email, name
                            // and token fields of its member entry; a missing field maps to null.
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("sender_id", key);
                            hashMap.put("sender_number", data.child("number").getValue(String.class));
                            hashMap.put("sender_email", data.child("email").getValue(String.class));
                            hashMap.put("sender_name", data.child("name").getValue(String.class));
                            hashMap.put("token", data.child("token").getValue(String.class));

                            list.add(hashMap);

                            // Marks the group as "true" for this member; opening the chat sets the
                            // reader's own entry back to "false".
                            FirebaseDatabase.getInstance().getReference("GroupMsgState").child(key).child(group_name).setValue("true");
                        }
                    }
                    List<JSONObject> jsonObjects = new ArrayList<>();
                    for (HashMap<String,String> map: list) {
                        jsonObjects.add(new JSONObject(map));
                    }
                    // Sent as the notification_data string. Example: two other members give an
                    // array of two objects, and a sender alone in the group gives an empty array.
                    JSONArray array = new JSONArray(jsonObjects);

                    sendGroupNotification(msg, group_name, time,array);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // Failed to read value
                    Log.e("Error", "Failed to read user", error.toException());
                }
            });


        }

    }

    /**
     * Posts a form request to the notification_url string resource; the response body is ignored,
     * and an error only shows its message in a toast.
     */
    private void sendGroupNotification(final String text, final String group_name, final String timeString, final JSONArray notificationData) {
        try {
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                    getString(R.string.notification_url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_LONG).show();

                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley builds these parameters when it sends the request, so login_user_id,
                    // access_token and user_name are read from the fields at that moment; the
                    // title reads as the user name, " From: ", then the group.
                    Map<String, String> params = new HashMap<>();

                    params.put("user_id", login_user_id);
                    params.put("access_token", access_token);
                    params.put("title", user_name+" From: "+group_name);
                    params.put("body", text);
                    params.put("notification_type", "group_messages_send_notification");
                    params.put("time", timeString);
                    params.put("notification_data",notificationData.toString());

                    return params;
                }
            };
            // The request goes onto the queue returned by NewGroupActivity.notificationQueue; any
            // exception while building or queuing it is caught and dropped.
            NewGroupActivity.notificationQueue(GroupMsgActivity.this).add(jsonObjReq);

        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is detached by its path; the message path is rebuilt from the intent extra
        // so it still matches if a newer instance replaced the static group_name.
        FirebaseDatabase.getInstance().getReference("Users").child(user_id).removeEventListener(nameListener);
        mDatabaseUsers.child(user_id).removeEventListener(userNameListener);
        mDatabase.child(getIntent().getStringExtra("group_name")+"/message").removeEventListener(messageListener);
        // This check keeps a newer instance registered when an older one is destroyed after the
        // newer one was created.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing clears every notification this app has posted, not only those for this group.
        notificationManager.cancelAll();
    }
}
