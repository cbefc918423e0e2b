/*
 * Shows a group's member list and, depending on the current user's role, the actions to leave the
 * group, delete it, or add members. onCreate reads the group name from the launching intent, then
 * makes two reads under GroupMessage/<group>/members. A single read of the user's own entry uses
 * its type to decide which action rows are visible. A live listener rebuilds the participant list
 * on every change until onDestroy detaches it. Leaving and deleting both go through a full-screen
 * confirmation dialog, then remove entries in GroupMessage, UserGroup and GroupMsgState and open
 * HomeActivity.
 */
package com.priralor;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailActivity extends AppCompatActivity {

    Toolbar toolbar;
    ImageView img_back;
    RecyclerView recyclerview;
    List<GroupParticipants> list;
    /**
     * Static, so every instance shares it; each role read overwrites it with the latest user's
     * type, or with null when the entry has no type field.
     */
    public static String userType;

    TextView txt_title;
    LinearLayout line_click_exit,line_click_delete,line_add_user;

    /**
     * Taken once in onCreate from the signed-in Firebase user; user_id is the key of this user's
     * entry under the group's members node.
     */
    String user_id,user_num;

    GroupParticipantsAdapter recycler;

    DatabaseReference mDatabase;
    /**
     * Kept so onDestroy can detach the live members listener; a Firebase value listener stays
     * attached until it is removed, so without this the callback would keep rebuilding the adapter
     * after the activity is gone.
     */
    ValueEventListener membersListener;

    /**
     * Static and overwritten by each onCreate from the intent extra "group_name"; every database
     * path on this screen is built from it.
     */
    public static String group_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        toolbar = findViewById(R.id.toolbar);
        img_back = findViewById(R.id.img_back);
        toolbar.inflateMenu(R.menu.home);
        setSupportActionBar(toolbar);

        // go back from this toolbar
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getCurrentUser() is dereferenced directly, so a signed-in user is a precondition;
        // String.valueOf turns a null phone number into the text "null".
        user_id = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user_num = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());

        group_name = getIntent().getStringExtra("group_name");

        txt_title = findViewById(R.id.txt_title);
        line_click_exit = findViewById(R.id.line_click_exit);
        line_click_delete = findViewById(R.id.line_click_delete);
        line_add_user = findViewById(R.id.line_add_user);
        txt_title.setText(group_name);

        // set up the recyclerview
        recyclerview = findViewById(R.id.recyclerview);
        GridLayoutManager manager = new GridLayoutManager(this,1);
        recyclerview.setLayoutManager(manager);
        // One column with 5dp spacing and edges included gives every row the full spacing on the
        // left, right and bottom, and gives the first row the spacing on top as well.
        int spanCount = 1;
        int spacing = 5;
        boolean includeEdge = true;
        recyclerview.addItemDecoration(new GridSpacingItemDecoration(spanCount, dpToPx(spacing), includeEdge));
        recyclerview.setItemAnimator(new DefaultItemAnimator());

        // All reads and writes below are relative to the GroupMessage root, where each group's
        // node holds its members and its messages.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("GroupMessage");

        // One-time read of this user's own member entry; only its type field is used.
        mDatabase.child(group_name+"/members/"+user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                userType = dataSnapshot.child("type").getValue(String.class);

                // check user type
                if("Owner".equals(userType)){
                    line_click_delete.setVisibility(View.VISIBLE);
                    line_add_user.setVisibility(View.VISIBLE);
                    line_click_exit.setVisibility(View.GONE);
                }else{
                    line_click_delete.setVisibility(View.GONE);
                    line_add_user.setVisibility(View.GONE);
                    line_click_exit.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.e("Error", "Failed to read user", error.toException());
            }
        });

        // read data from Firebase database and set adapter
        membersListener = mDatabase.child(group_name+"/members").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                list = new ArrayList<GroupParticipants>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    GroupParticipants listData = new GroupParticipants();

                    // Member entries are keyed by user id, so the snapshot key becomes the
                    // participant's key_id.
                    String key = dataSnapshot.getKey();

                    // add member key and user type
                    listData.setKey_id(key);
                    listData.setP_type(dataSnapshot.child("type").getValue(String.class));

                    list.add(listData);

                }
                recycler = new GroupParticipantsAdapter(GroupDetailActivity.this, list);
                recyclerview.setAdapter(recycler);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.e("Error", "Failed to read user", error.toException());
            }
        });

        line_click_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title feature must be requested before setContentView, and the layout params
                // start as a copy of the window's own attributes, with width and height then
                // stretched to fill the screen.
                final Dialog dialog = new Dialog(GroupDetailActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;

                dialog.setContentView(R.layout.logout_dialog);
                Button btn_cancel = dialog.findViewById(R.id.btn_no);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                Button btn_ok = dialog.findViewById(R.id.btn_yes);
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Leaving removes three entries for this user only: the member entry under
                        // the group, the group under the user's UserGroup node, and the user's
                        // flag in GroupMsgState; the removals are not awaited.
                        FirebaseDatabase.getInstance().getReference("GroupMessage").child(group_name+"/members").child(user_id).removeValue();
                        FirebaseDatabase.getInstance().getReference("UserGroup").child(user_id+"/"+group_name).removeValue();
                        FirebaseDatabase.getInstance().getReference("GroupMsgState").child(user_id+"/"+group_name).removeValue();

                        dialog.dismiss();
                        // Started without flags and without finish(), so this screen stays in the
                        // back stack below HomeActivity.
                        startActivity(new Intent(GroupDetailActivity.this,HomeActivity.class));
                    }
                });

                dialog.show();
                // The params are applied after show(), once the dialog window is displayed, so the
                // window fills the screen over the transparent background set above.
                dialog.getWindow().setAttributes(lp);
            }
        });

        // on click for delete group
        line_click_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(GroupDetailActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;

                dialog.setContentView(R.layout.delete_group_dialog);
                Button btn_cancel = dialog.findViewById(R.id.btn_no);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                Button btn_ok = dialog.findViewById(R.id.btn_yes);
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Deletion first reads the member list once, because each member's
                        // UserGroup and GroupMsgState entries sit under that member's own id and
                        // can only be found from this list.
                        FirebaseDatabase.getInstance().getReference("GroupMessage").child(group_name+"/members").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override public void onDataChange(DataSnapshot dataSnapshot) {

                                for (DataSnapshot d: dataSnapshot.getChildren()) {
                                    String key = d.getKey();
                                    Log.i("LogKey",key);
                                    // For a member key k, this removes UserGroup/k/<group> and
                                    // GroupMsgState/k/<group>, the same pair that leaving removes
                                    // for a single user.
                                    FirebaseDatabase.getInstance().getReference("UserGroup").child(key+"/"+group_name).removeValue();

                                    FirebaseDatabase.getInstance().getReference("GroupMsgState").child(key+"/"+group_name).removeValue();
                                }
                                // removed only once the members are read
                                FirebaseDatabase.getInstance().getReference("GroupMessage").child(group_name).removeValue();
                            }
                            @Override
                            public void onCancelled(DatabaseError error) {
                                // Failed to read value
                                Log.e("Error", "Failed to read user", error.toException());
                            }
                        });

                        // Dismissing the dialog, the toast and the navigation all run right after
                        // the read is requested, without waiting for onDataChange; the removals
                        // happen whenever that callback arrives.
                        dialog.dismiss();
                        Toast.makeText(getBaseContext(), "Group Deleted", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(GroupDetailActivity.this,HomeActivity.class);
                        // CLEAR_TOP brings back an existing HomeActivity in the stack and closes
                        // the activities above it, this one included.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });

                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });

        // on click for add new user to current group
        line_add_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the marker "old_group" is passed; this intent carries no group name.
                Intent intent = new Intent(view.getContext(), NewGroupActivity.class);
                intent.putExtra("group_type", "old_group");
                view.getContext().startActivity(intent);
            }
        });

    }

    /**
     * Converting dp to pixel
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void onBackPressed() {
        // Requests finalization and garbage collection before the normal back handling finishes
        // the activity.
        freeMemory();
        super.onBackPressed();
    }
    private void freeMemory(){
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The path is rebuilt from the intent extra rather than from the static group_name, which
        // a newer instance may have overwritten, so it matches the path the listener was added on.
        mDatabase.child(getIntent().getStringExtra("group_name")+"/members").removeEventListener(membersListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only those for this group,
        // each time the screen is paused.
        notificationManager.cancelAll();
    }

    /**
     * RecyclerView item grid
     *
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * spacing is in pixels, and spanCount must be positive because it is used as both a
         * divisor and a modulus.
         */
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
            // The column is the adapter position modulo spanCount; with spanCount 1, every item is
            // in column 0.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Edge mode gives the outer edges the full spacing, and each gap between columns
                // adds up to spacing. Example with spanCount 3 and spacing 12: column 0 gets left
                // 12 and right 4, column 1 gets 8 and 8, and column 2 gets 4 and 12, so each inner
                // gap is 4+8=12. Integer division truncates column*spacing after the
                // multiplication.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing, while every row gets bottom spacing, so
                // neighbouring rows are separated by exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the outer sides get 0 and the inner gaps still add up to spacing.
                // Example with spanCount 3 and spacing 12: column 0 gets left 0 and right 8,
                // column 1 gets 4 and 4, and column 2 gets 8 and 0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Rows after the first get top spacing and no row gets a bottom offset, so the
                // list has no outer top or bottom margin.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
