/*
 * Runs a one-to-one chat between the signed-in user and the partner whose key_id comes in the
 * intent extras. One live listener rebuilds the message list from the user's own copy of the
 * conversation on every change, and another keeps the user's display name current for outgoing
 * messages. Sending writes the message into both sides' copies, then posts a push notification
 * request through Volley. A static instance lets other code reach the live activity to report
 * selection changes, and onDestroy detaches both listeners.
 */
package com.priralor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

/**
 * One-to-one chat with the user that the extras name. Each side keeps its own copy of the
 * conversation under Message/<uid>/<partner uid>; a message's key_id is its receiver's uid.
 */
public class MessageActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    ImageView img_back, img_delete;
    TextView txt_title;

    LinearLayout btn_send;
    EditText edt_msg;

    String key_id, name, number, email, token, user_id, user_name, login_user_id, access_token;

    List<ListdataMsg> list;
    RecyclerView recyclerview;
    DatabaseReference mDatabase;

    /**
     * The most recently created chat screen, or null after it is destroyed; read through
     * getInstance.
     */
    static MessageActivity instance = null;

    ValueEventListener nameListener, messageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the group chat layout; the title shows the partner's name from the extras.
        setContentView(R.layout.activity_group_msg);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        img_back = findViewById(R.id.img_back);
        img_delete = findViewById(R.id.img_delete);
        txt_title = findViewById(R.id.txt_title);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        instance = this;

        // All five extras come from the caller; key_id is required, since it forms the message
        // path and the receiver id.
        key_id = getIntent().getStringExtra("key_id");
        name = getIntent().getStringExtra("name");
        number = getIntent().getStringExtra("number");
        email = getIntent().getStringExtra("email");
        token = getIntent().getStringExtra("token");
        txt_title.setText(name);

        user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // read shared preferences data
        SharedPreferences shared = getSharedPreferences("myloginapp", Context.MODE_PRIVATE);
        // When the preferences hold no login, both values become the text Not Available and are
        // still sent with each notification.
        login_user_id = shared.getString("user_id", "Not Available");
        access_token = shared.getString("access_token", "Not Available");

        nameListener = FirebaseDatabase.getInstance().getReference("Users").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Stays null until this first read returns, so a message sent before then carries
                // no sender name.
                user_name = dataSnapshot.child("name").getValue(String.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("Error", "Failed to read user", error.toException());
            }
        });

        btn_send = findViewById(R.id.btn_send);
        edt_msg = findViewById(R.id.edt_msg);
        btn_send.setOnClickListener(this);

        recyclerview = findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // Lays the list out from the bottom so the latest messages show first on screen.
        manager.setStackFromEnd(true);
        recyclerview.setLayoutManager(manager);

        mDatabase = FirebaseDatabase.getInstance().getReference("Message");
        messageListener = mDatabase.child(user_id + "/" + key_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Children come in key order, and push keys sort by creation time, so the list
                // runs from oldest to newest.
                list = new ArrayList<>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    ListdataMsg listData = new ListdataMsg();
                    listData.setMsgkey_id(dataSnapshot.getKey());
                    listData.setKey_id(dataSnapshot.child("key_id").getValue(String.class));
                    listData.setMsg(dataSnapshot.child("msg").getValue(String.class));
                    listData.setTime(dataSnapshot.child("time").getValue(String.class));
                    list.add(listData);
                }
                recyclerview.setAdapter(new RecyclerviewAdapterMsg(MessageActivity.this, list));
                // The rebuilt items are all unchecked, so the delete button is hidden to match.
                img_delete.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("Error", "Failed to read messages", error.toException());
            }
        });
    }

    public static MessageActivity getInstance() {
        return instance;
    }

    // show img_delete while messages are selected; it deletes them from the user's own copy
    public void onSelectionChanged() {
        // Collects the keys of checked items from the adapter's shared list as it is at this call;
        // the click handler below deletes exactly this set, and each later call replaces it.
        final List<String> selected = new ArrayList<>();
        for (ListdataMsg item : RecyclerviewAdapterMsg.feedItemList) {
            if (item.getChecked()) {
                selected.add(item.getMsgkey_id());
            }
        }
        img_delete.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String msgkey_id : selected) {
                    // Only the user's own copy is removed; the partner's copy has a different push
                    // key and stays.
                    mDatabase.child(user_id + "/" + key_id).child(msgkey_id).removeValue();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Blank or whitespace-only input sends nothing; otherwise the text is sent untrimmed, so "
        // hi " goes out as "  hi ".
        if (btn_send == view && edt_msg.getText().toString().trim().length() > 0) {
            sendMsg();
        }
    }

    // send new message, one copy for each side
    private void sendMsg() {
        String msg = edt_msg.getText().toString();
        String time = String.valueOf(System.currentTimeMillis());
        // The box is cleared before the writes because msg already holds the text.
        edt_msg.setText("");

        UserGroupMessages messages = new UserGroupMessages();
        messages.key_id = key_id;
        messages.msg = msg;
        messages.time = time;
        messages.name = user_name;
        // The same object is pushed under each side's path, and each push makes its own key, so
        // the two copies can be deleted separately; key_id is the receiver's uid in both copies.
        mDatabase.child(user_id + "/" + key_id).push().setValue(messages);
        mDatabase.child(key_id + "/" + user_id).push().setValue(messages);

        // Describes the chat partner from the extras as the single entry of the notification_data
        // array.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("sender_id", key_id);
        hashMap.put("sender_number", number);
        hashMap.put("sender_email", email);
        hashMap.put("sender_name", name);
        hashMap.put("token", token);
        JSONArray array = new JSONArray();
        array.put(new JSONObject(hashMap));
        sendNotification(msg, time, array);
    }

    private void sendNotification(final String text, final String timeString, final JSONArray notificationData) {
        // Posts form parameters to the notification_url resource; a success response is ignored,
        // and a failure shows its message in a toast.
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, getString(R.string.notification_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Built when Volley sends the request: the title is the user's name, and
                // notification_data is the array as a JSON string.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", login_user_id);
                params.put("access_token", access_token);
                params.put("title", user_name);
                params.put("body", text);
                params.put("notification_type", "messages_send_notification");
                params.put("time", timeString);
                params.put("notification_data", notificationData.toString());
                return params;
            }
        };
        NewGroupActivity.notificationQueue(MessageActivity.this).add(jsonObjReq);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are removed from the paths they were added to, which needs user_id and
        // key_id unchanged since onCreate.
        FirebaseDatabase.getInstance().getReference("Users").child(user_id).removeEventListener(nameListener);
        mDatabase.child(user_id + "/" + key_id).removeEventListener(messageListener);
        // A newer chat screen may already have set instance; clearing it only when it is still
        // this one keeps that newer screen reachable.
        if (instance == this) {
            instance = null;
        }
    }
}
