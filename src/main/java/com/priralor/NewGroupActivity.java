/*
 * Lets the signed-in user pick contacts either to start a new group or to add them to an existing
 * group, using Firebase Realtime Database and a Volley POST for notifications. onCreate attaches
 * three live listeners keyed by the user's uid: Contacts fills the main list, GroupContacts holds
 * the current picks shown in a horizontal strip and decides which action bar appears, and Users
 * supplies the sender name. The "next" bar hands off to NewGroupSubActivity, while the "add" bar
 * copies every pick into the group named by GroupDetailActivity.group_name, sends one notification
 * request for all of them, clears the picks and returns home. Going back also clears the picks,
 * and onDestroy detaches the three listeners.
 */
package com.priralor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

public class NewGroupActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    RecyclerviewGroupContactAdapter recycler;
    RecyclerviewGroupContactAdapterOne recyclerOne;
    RecyclerView recyclerview;
    RecyclerView recyclerview_one;
    ImageView img_back;
    LinearLayout line_next;
    Toolbar toolbar;
    ImageView img_one;
    TextView txt_title;
    LinearLayout line_add;
    /**
     * Set from the intent extra in onCreate; "new_group" selects the new-group flow, any other
     * value the add-participants flow.
     */
    public static String group_type;
    List<Listdata> list;
    List<ListdataOne> list_one;
    String user_id;
    String user_num;
    String user_name;
    /**
     * Static because the static sendGroupNotification reads it and access_token inside getParams;
     * both hold "Not Available" when the login preferences lack them.
     */
    public static String login_user_id;
    public static String access_token;
    /**
     * Shared by every notification request and created lazily by notificationQueue.
     */
    static RequestQueue requestQueue;
    ValueEventListener contactsListener, picksListener, userListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);

        toolbar = findViewById(R.id.toolbar);
        img_back = findViewById(R.id.img_back);
        toolbar.inflateMenu(R.menu.home);
        setSupportActionBar(toolbar);

        // A signed-in Firebase user is required here, since getCurrentUser() is dereferenced
        // directly; the uid keys every database path this screen uses.
        user_id = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user_num = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());

        SharedPreferences sharedPreferences = getSharedPreferences("myloginapp", Context.MODE_PRIVATE);
        login_user_id = sharedPreferences.getString("user_id", "Not Available");
        access_token = sharedPreferences.getString("access_token", "Not Available");

        freeMemory();

        // The launching intent must carry "group_type"; a missing extra makes the equals calls
        // below throw.
        group_type = getIntent().getStringExtra("group_type");

        txt_title = findViewById(R.id.txt_title);

        if (group_type.equals("new_group")) {
            txt_title.setText("New Group");
        } else {
            txt_title.setText("Add Participants");
        }

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview_one = findViewById(R.id.recyclerview_one);

        img_back = findViewById(R.id.img_back);
        line_next = findViewById(R.id.line_next);
        line_add = findViewById(R.id.line_add);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        line_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(NewGroupActivity.this, NewGroupSubActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        //----------------------------------------------------------------------------//

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerview.setLayoutManager(mLayoutManager);
        recyclerview.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview_one.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Fires once with current data and again on each change; every call rebuilds the list and
        // a fresh adapter, so any search filter is reset when contacts change.
        contactsListener = FirebaseDatabase.getInstance().getReference().child("Contacts").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                list = new ArrayList<>();

                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    String key = postSnapshot.getKey();
                    Listdata listdata = new Listdata();
                    // Only the name and key are kept; the search filter later lowercases the name.
                    listdata.setName(postSnapshot.child("name").getValue(String.class));
                    listdata.setKey_id(key);
                    list.add(listdata);
                }

                recycler = new RecyclerviewGroupContactAdapter(NewGroupActivity.this, list);

                recyclerview.setAdapter(recycler);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.e("Error", "Failed to read user", databaseError.toException());
            }
        });

        //----------------------------------------------------------------------------//

        picksListener = FirebaseDatabase.getInstance().getReference().child("GroupContacts").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                list_one = new ArrayList<>();

                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    String key = postSnapshot.getKey();
                    ListdataOne listdata = new ListdataOne();
                    listdata.setKey_id(key);
                    list_one.add(listdata);
                }

                // With no picks both action bars are hidden; otherwise only the bar that matches
                // the flow is shown, "next" for a new group and "add" for existing ones.
                if (list_one != null && list_one.isEmpty()) {

                    if (group_type.equals("new_group")) {
                        line_next.setVisibility(View.GONE);
                        line_add.setVisibility(View.GONE);
                    } else {
                        line_next.setVisibility(View.GONE);
                        line_add.setVisibility(View.GONE);
                    }
                } else {

                    if (group_type.equals("new_group")) {
                        line_next.setVisibility(View.VISIBLE);
                    } else {
                        line_add.setVisibility(View.VISIBLE);
                    }
                }

                recyclerOne = new RecyclerviewGroupContactAdapterOne(NewGroupActivity.this, list_one);
                recyclerview_one.setAdapter(recyclerOne);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.e("Error", "Failed to read user", databaseError.toException());
            }
        });

        //----------------------------------------------------------------------------//

        userListener = FirebaseDatabase.getInstance().getReference().child("Users").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Cached for the notification body; if "add" is pressed before this arrives the
                // body begins with "null".
                user_name = snapshot.child("name").getValue(String.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.e("Error", "Failed to read user", databaseError.toException());
            }
        });

        // Kept so onStop can detach the one-shot listener registered under this path.
        mPostReference = FirebaseDatabase.getInstance().getReference().child("GroupContacts");

        //----------------------------------------------------------------------------//

        line_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding needs a target group; with an empty GroupDetailActivity.group_name the
                // click does nothing.
                if (GroupDetailActivity.group_name.length() > 0) {

                    ValueEventListener postListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // This local list shadows the contacts field and collects one
                            // notification entry per picked member.
                            ArrayList<HashMap<String, String>> list = new ArrayList<>();
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                String key = postSnapshot.getKey();

                                HashMap<String, String> usermap = new HashMap<>();
                                usermap.put("type", "Chatter");
                                usermap.put("key_id", key);
                                usermap.put("number", postSnapshot.child("number").getValue(String.class));
                                usermap.put("name", postSnapshot.child("name").getValue(String.class));
                                usermap.put("email", postSnapshot.child("email").getValue(String.class));
                                usermap.put("avtar", postSnapshot.child("avtar").getValue(String.class));
                                usermap.put("token", postSnapshot.child("token").getValue(String.class));
                                // Three writes per picked member: the full member record under the
                                // group, an "accept" entry in that member's group list, and an
                                // unread-state flag for the group.
                                FirebaseDatabase.getInstance().getReference("GroupMessage").child(GroupDetailActivity.group_name).child("members").child(key).setValue(usermap);
                                FirebaseDatabase.getInstance().getReference().child("UserGroup").child(key).child(GroupDetailActivity.group_name).setValue("accept");
                                FirebaseDatabase.getInstance().getReference().child("GroupMsgState").child(key).child(GroupDetailActivity.group_name).setValue("true");

                                HashMap<String, String> notificationMap = new HashMap<>();
                                notificationMap.put("sender_id", key);
                                notificationMap.put("sender_number", postSnapshot.child("number").getValue(String.class));
                                notificationMap.put("sender_email", postSnapshot.child("email").getValue(String.class));
                                notificationMap.put("sender_name", postSnapshot.child("name").getValue(String.class));
                                notificationMap.put("token", postSnapshot.child("token").getValue(String.class));

                                list.add(notificationMap);
                            }

                            // One request for all the new members, so each is notified once.
                            List<JSONObject> jsonList = new ArrayList<>();
                            for(HashMap<String, String> map : list) {
                                jsonList.add(new JSONObject(map));
                            }

                            JSONArray jsonArray = new JSONArray(jsonList);
                            // Runs after the loop, so with three picks one request carries a
                            // three-element array; with no picks the array is empty but the
                            // request is still sent.
                            sendGroupNotification(NewGroupActivity.this, jsonArray, GroupDetailActivity.group_name, user_name);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Getting Post failed, log a message
                            Log.w("loadPost:onCancelled", databaseError.toException());
                            Toast.makeText(NewGroupActivity.this, "Failed to load post.", Toast.LENGTH_SHORT).show();
                        }
                    };
                    // A one-shot read of the picks; it is registered before the removal below is
                    // issued.
                    mPostReference.child(user_id).addListenerForSingleValueEvent(postListener);
                    mPostListener = postListener;
                    // Clearing the picks here means the picker starts empty next time;
                    // HomeActivity is then started as the new task root.
                    FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).removeValue();
                    Intent intent = new Intent(NewGroupActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
    }
    //----------------------------------------------------------------------------//


    static void sendGroupNotification(final Context context, JSONArray jsonArrayContact, String group_name, String user_name) {

        // Captured when the request is built, not when it is sent.
        String timeStamp = String.valueOf(System.currentTimeMillis());

        try {
            StringRequest postRequest = new StringRequest(Request.Method.POST, context.getString(R.string.notification_url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Toast.makeText(context.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("user_id", login_user_id);
                    params.put("access_token", access_token);
                    params.put("title", "Group Created");
                    // For example, a user_name of "Ana" and a group "Trip" give the body "Ana
                    // Created Group: Trip".
                    params.put("body", user_name+" Created Group: " + group_name);
                    params.put("notification_type", "group_messages_send_notification");
                    params.put("time", timeStamp);
                    // JSON array of objects with sender_id, sender_number, sender_email,
                    // sender_name and token keys, one per member added.
                    params.put("notification_data", jsonArrayContact.toString());

                    return params;
                }
            };


            notificationQueue(context).add(postRequest);

        } catch (Exception e) {

        }
    }

    /** The one request queue of every notification request, so no request leaves threads behind. */
    static RequestQueue notificationQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
    //----------------------------------------------------------------------------//

    private ValueEventListener mPostListener;
    private DatabaseReference mPostReference;

    /**
     * Detaches the "add" one-shot listener if it has not fired by the time the screen stops;
     * before "add" is pressed mPostListener is null and nothing happens.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPostListener != null) {
            mPostReference.removeEventListener(mPostListener);
        }

    }

    /**
     * Builds references to the same three paths to detach the listeners added in onCreate; user_id
     * must still hold the uid used there.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FirebaseDatabase.getInstance().getReference().child("Contacts").child(user_id).removeEventListener(contactsListener);
        FirebaseDatabase.getInstance().getReference().child("GroupContacts").child(user_id).removeEventListener(picksListener);
        FirebaseDatabase.getInstance().getReference().child("Users").child(user_id).removeEventListener(userListener);
    }

    /**
     * Asks the runtime to run pending finalizers and collect garbage; called on entry and on back
     * navigation.
     */
    private void freeMemory() {

        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

     @Override
    public void onBackPressed() {

        FirebaseDatabase.getInstance().getReference("GroupContacts").child(user_id).removeValue();
        freeMemory();
        super.onBackPressed();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.group_contact, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_settings);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);

        // Shows the search field expanded instead of as a collapsed icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                try {
                    // Before the first Contacts data arrives the list and adapter are null; the
                    // catch then leaves the displayed list as it is.
                    List<Listdata> filteredModelList = filter(list, newText);
                    recycler.setFilter(filteredModelList);

                } catch (Exception e) {

                }

                // Reports the change as handled only when the query is non-empty.
                return !newText.equals("");
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item's own click is consumed so no other handling runs for it.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        try {
            List<Listdata> filteredModelList = filter(list, newText);
            recycler.setFilter(filteredModelList);

        } catch (Exception e) {

        }

        return false;

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;

    }

    /**
     * Case-insensitive substring match on each contact's name, keeping the input order; for
     * example, "an" keeps "Ana" and "Dan" but drops "Bo", and an empty query keeps every contact
     * because every string contains "".
     */
    private List<Listdata> filter(List<Listdata> models, String query) {
        query = query.toLowerCase();

        final List<Listdata> filteredModelList = new ArrayList<>();
        for (Listdata model : models) {
            // A contact stored without a name makes this throw; both callers catch it and leave
            // the list unchanged.
            final String text = model.getName().toLowerCase();
            if (text.contains(query)) {

                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    //----------------------------------------------------------------------------//
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
    //----------------------------------------------------------------------------//

    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The adapter position gives the column by modulo, e.g. position 7 with 3 spans is
            // column 1.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spanCount 3 and spacing 12, column 1 gets left 12 - 12/3 = 8 and right
                // 2*12/3 = 8, so each column gives up the same 16px in total; with one span both
                // sides get the full spacing.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top margin; every later row is separated by the bottom
                // margin of the row above it.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges the outer sides get nothing; with spanCount 3 and spacing 12,
                // column 0 gets left 0 and right 8, and column 2 gets left 8 and right 0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Rows after the first get a top gap instead of a bottom gap, so no gap appears
                // above the first row or below the last.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
    //----------------------------------------------------------------------------//

    @Override
    protected void onPause() {
        super.onPause();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's shown notifications each time the screen leaves the foreground.
        manager.cancelAll();
    }
}
