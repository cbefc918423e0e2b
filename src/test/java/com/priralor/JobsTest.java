package com.priralor;

import static com.priralor.Start.host;
import static com.priralor.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import notification.NotificationServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The jobs of shared/jobs.md, each from its screen, on the seed of stubs/seed.json. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Extras come in pairs, name then value: open(X, "group_name", "Friends") puts one extra, and
     * an odd count makes extras[i + 1] throw ArrayIndexOutOfBoundsException. setup() runs create,
     * start, resume and the first layout.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Same as open(), then settle(), so the RecyclerViews have bound and laid out their rows
     * before row() reads them.
     */
    private static <T extends Activity> T launch(Class<T> type, String... extras) {
        T activity = open(type, extras).get();
        settle();
        return activity;
    }

    /** The data at a path of the database stand-in, as the app would read it. */
    private static Object value(String path) {
        // A one-slot array, because the anonymous listener can capture only effectively final
        // locals. Reading it right after the call works only because the stub's
        // addListenerForSingleValueEvent calls back before it returns.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Stays null when nothing is stored at the path, since onCancelled never fills it and
        // emptied branches are removed from the tree.
        return value[0];
    }

    private static int count(String path) {
        Object value = value(path);
        // A missing path counts as 0 children; a leaf at the path would throw ClassCastException,
        // so only branches can be counted. After the seed, GroupMessage/Friends/members gives 2.
        return value == null ? 0 : ((Map<?, ?>) value).size();
    }

    private static View row(Activity activity, int list, int position) {
        // getChildAt indexes attached child views, not adapter positions, so the two agree only
        // while the list shows its rows from the top.
        return ((RecyclerView) activity.findViewById(list)).getChildAt(position);
    }

    private static String text(View view, int id) {
        // Non-breaking spaces become plain ones before trimming, so a padded text still equals the
        // plain name.
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ').trim();
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.txt_id)).getTypeface();
        // A null typeface counts as not bold, and so does BOLD_ITALIC, since the style must equal
        // BOLD exactly.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /** The form of the next notification request that reaches the stand-in server. */
    private static Map<String, String> notification() throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about ten seconds), because the request may reach
        // the server after the click returns. remove(0) then takes the oldest form, and throws
        // IndexOutOfBoundsException if none came.
        for (int i = 0; i < 100 && NotificationServer.received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        return NotificationServer.received.remove(0);
    }

    private static Intent next(Activity activity) {
        // Robolectric pops the intent it hands back, so each call gives the next started activity,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeListsContactsAndGroupsAndOpensThem() throws Exception {
        host("u1", "+15550001");
        HomeActivity home = launch(HomeActivity.class);

        assertEquals(3, ((RecyclerView) home.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals("Chen", text(row(home, R.id.recyclerview, 1), R.id.txt_id));
        row(home, R.id.recyclerview, 0).performClick();
        Intent chat = next(home);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u2", chat.getStringExtra("key_id"));
        assertEquals("token-u2", chat.getStringExtra("token"));

        View group = row(home, R.id.recyclerview_group, 0);
        assertEquals("Friends", text(group, R.id.txt_id));
        // Bold follows GroupMsgState/u1/Friends; writing "false" there below takes the bold away.
        assertTrue(bold(group));
        group.performClick();
        assertEquals("Friends", next(home).getStringExtra("group_name"));

        FirebaseDatabase.getInstance().getReference("GroupMsgState/u1/Friends").setValue("false");
        // The listener fires during setValue, but the row is redrawn only once the main looper has
        // run.
        settle();
        assertFalse(bold(row(home, R.id.recyclerview_group, 0)));

        home.onOptionsItemSelected(new RoboMenuItem(R.id.nav_new_group));
        assertEquals("new_group", next(home).getStringExtra("group_type"));

        // a row bound again to another contact no longer follows the first one
        RecyclerView contacts = home.findViewById(R.id.recyclerview);
        RecyclerviewAdapter.CustomViewHolder holder = (RecyclerviewAdapter.CustomViewHolder) contacts.findViewHolderForAdapterPosition(0);
        ((RecyclerviewAdapter) contacts.getAdapter()).bindViewHolder(holder, 1);
        // Position 1 is Chen, so after the rebind the holder must keep "Chen" even though u2, the
        // contact it first showed, is renamed to Benjamin.
        FirebaseDatabase.getInstance().getReference("Users/u2/name").setValue("Benjamin");
        assertEquals("Chen", holder.txt_title.getText().toString());
    }

    @Test
    public void oneToOneChatListsSendsNotifiesAndDeletesOwnCopy() throws Exception {
        host("u1", "+15550001");
        // The extras name the partner u2 and the token that notifications to u2 are sent with.
        MessageActivity chat = launch(MessageActivity.class, "name", "Ben", "number", "+15550002",
                "email", "ben@example.com", "key_id", "u2", "token", "token-u2");
        assertEquals("Ben", ((TextView) chat.findViewById(R.id.txt_title)).getText().toString());

        // Ben's message in the friend's bubble, Asha's in her own; a date header each day
        View first = row(chat, R.id.recyclerview, 0), second = row(chat, R.id.recyclerview, 1);
        assertEquals("Hi Asha", text(first, R.id.textContentFriend));
        assertEquals("Hi Ben", text(second, R.id.textContentUser));
        assertEquals(View.VISIBLE, first.findViewById(R.id.date_try).getVisibility());
        // Row 1 falls on the same day as row 0, so only the first message of a day shows the
        // header; row 2 starts a new day.
        assertEquals(View.GONE, second.findViewById(R.id.date_try).getVisibility());
        assertEquals(View.VISIBLE, row(chat, R.id.recyclerview, 2).findViewById(R.id.date_try).getVisibility());

        View own = second.findViewById(R.id.line_user);
        // The long click and then the click leave this own message selected, which is what shows
        // img_delete.
        own.performLongClick();
        own.performClick();
        assertEquals(View.VISIBLE, chat.img_delete.getVisibility());
        // the selected row bound again to another message shows no selection
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        ((RecyclerviewAdapterMsg) messages.getAdapter()).bindViewHolder((RecyclerviewAdapterMsg.CustomViewHolder) messages.getChildViewHolder(second), 2);
        assertEquals(View.GONE, second.findViewById(R.id.line_delete_user).getVisibility());
        chat.img_delete.performClick();
        // Deleting removes only the sender's copy under Message/u1/u2; u2's copy under
        // Message/u2/u1 keeps all three messages.
        assertNull(value("Message/u1/u2/-0002"));
        assertEquals(3, count("Message/u2/u1"));

        chat.edt_msg.setText("  ");
        chat.btn_send.performClick();
        // A text of blanks only is not sent: the count stays at 2, the number left after the
        // delete.
        assertEquals(2, count("Message/u1/u2"));

        chat.edt_msg.setText("Hello");
        chat.btn_send.performClick();
        assertEquals(3, count("Message/u1/u2"));
        // A sent message is written to both copies: u1's goes from 2 to 3, and u2's from 3 to 4.
        assertEquals(4, count("Message/u2/u1"));
        Map<String, String> form = notification();
        assertEquals("Asha", form.get("title"));
        assertEquals("Hello", form.get("body"));
        // notification_data is a JSON array with one entry per target; here its only entry carries
        // sender_id u2.
        assertEquals("u2", new JSONArray(form.get("notification_data")).getJSONObject(0).getString("sender_id"));
    }

    @Test
    public void groupChatMarksReadListsSendsAndDeletesOwnMessages() throws Exception {
        host("u1", "+15550001");
        GroupMsgActivity chat = launch(GroupMsgActivity.class, "group_name", "Friends");
        // Opening the group marks it read for u1, stored as the string "false" and not a Boolean.
        assertEquals("false", value("GroupMsgState/u1/Friends"));

        View second = row(chat, R.id.recyclerview, 1);
        assertEquals("Ben", text(second, R.id.textContentFriendName));
        assertEquals("Thanks Asha", text(second, R.id.textContentFriend));
        // The same day as row 0, so no header; row 2 begins another day.
        assertEquals(View.GONE, second.findViewById(R.id.date_try).getVisibility());
        assertEquals(View.VISIBLE, row(chat, R.id.recyclerview, 2).findViewById(R.id.date_try).getVisibility());

        View first = row(chat, R.id.recyclerview, 0), own = first.findViewById(R.id.line_user);
        own.performLongClick();
        own.performClick();
        // the selected row bound again to another message shows no selection
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        ((RecyclerviewAdapterMsgGroup) messages.getAdapter()).bindViewHolder((RecyclerviewAdapterMsgGroup.CustomViewHolder) messages.getChildViewHolder(first), 1);
        assertEquals(View.GONE, first.findViewById(R.id.line_delete_user).getVisibility());
        // Only u1's own message can be selected and deleted; the selection survived the rebind
        // above, even though the rebound row shows none.
        chat.img_delete.performClick();
        assertNull(value("GroupMessage/Friends/message/-0001"));
        // The group keeps one copy of each message, so a delete takes it away for every member: 3
        // become 2.
        assertEquals(2, count("GroupMessage/Friends/message"));

        chat.edt_msg.setText("Hello all");
        chat.btn_send.performClick();
        assertEquals(3, count("GroupMessage/Friends/message"));
        // Sending flags the group unread for the other member, u2, with the string "true".
        assertEquals("true", value("GroupMsgState/u2/Friends"));
        Map<String, String> form = notification();
        // The title is the sender's name, then " From: " and the group name.
        assertEquals("Asha From: Friends", form.get("title"));
        assertEquals("token-u2", new JSONArray(form.get("notification_data")).getJSONObject(0).getString("token"));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.nav_com));
        assertEquals(GroupDetailActivity.class.getName(), next(chat).getComponent().getClassName());
    }

    @Test
    public void groupDetailsShowMembersAndTheOwnersActions() throws Exception {
        host("u1", "+15550001");
        GroupDetailActivity owner = launch(GroupDetailActivity.class, "group_name", "Friends");
        assertEquals("Asha", text(row(owner, R.id.recyclerview, 0), R.id.txt_id));
        assertEquals("Owner", text(row(owner, R.id.recyclerview, 0), R.id.txt_type));
        assertEquals("Chatter", text(row(owner, R.id.recyclerview, 1), R.id.txt_type));
        assertEquals(View.VISIBLE, owner.line_click_delete.getVisibility());
        assertEquals(View.VISIBLE, owner.line_add_user.getVisibility());
        assertEquals(View.GONE, owner.line_click_exit.getVisibility());

        // host() reloads the seed and drops every listener, so the owner's screen above stops
        // following the tree while this one opens as u2.
        host("u2", "+15550002");
        GroupDetailActivity chatter = launch(GroupDetailActivity.class, "group_name", "Friends");
        assertEquals(View.GONE, chatter.line_click_delete.getVisibility());
        assertEquals(View.VISIBLE, chatter.line_click_exit.getVisibility());

        // one who is no longer a member
        host("u3", "+15550003");
        // A user who is not among the members still gets the exit action, not the owner's ones.
        assertEquals(View.VISIBLE, launch(GroupDetailActivity.class, "group_name", "Friends").line_click_exit.getVisibility());
    }

    @Test
    public void exitGroupAsksFirstThenRemovesTheUser() throws Exception {
        host("u2", "+15550002");
        GroupDetailActivity detail = launch(GroupDetailActivity.class, "group_name", "Friends");
        detail.line_click_exit.performClick();
        // btn_no closes the dialog without a write, so both members stay.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals(2, count("GroupMessage/Friends/members"));

        detail.line_click_exit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertNull(value("GroupMessage/Friends/members/u2"));
        assertNull(value("UserGroup/u2"));
        assertNull(value("GroupMsgState/u2"));
        // Only u2's entries go; u1's membership of Friends is left as it was.
        assertEquals("accept", value("UserGroup/u1/Friends"));
        assertEquals(HomeActivity.class.getName(), next(detail).getComponent().getClassName());
    }

    @Test
    public void deleteGroupRemovesItForEveryMember() throws Exception {
        host("u1", "+15550001");
        GroupDetailActivity detail = launch(GroupDetailActivity.class, "group_name", "Friends");
        detail.line_click_delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertNull(value("GroupMessage/Friends"));
        // UserGroup and GroupMsgState vanish entirely, because removing the Friends entries left
        // those branches empty and the tree drops empty branches.
        assertNull(value("UserGroup"));
        assertNull(value("GroupMsgState"));
        assertEquals("Group Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), next(detail).getComponent().getClassName());
    }

    @Test
    public void pickContactsFilterAndClearThePicks() throws Exception {
        host("u1", "+15550001");
        NewGroupActivity picker = launch(NewGroupActivity.class, "group_type", "new_group");
        // line_next stays hidden until at least one contact is picked.
        assertEquals(View.GONE, picker.line_next.getVisibility());

        row(picker, R.id.recyclerview, 1).performClick();
        // A click stores the whole user record under GroupContacts/u1/<uid>, token included; the
        // picks row shows it only after settle().
        assertEquals("token-u3", value("GroupContacts/u1/u3/token"));
        settle();
        assertEquals("Chen", text(row(picker, R.id.recyclerview_one, 0), R.id.txt_id));
        assertEquals(View.VISIBLE, picker.line_next.getVisibility());
        assertEquals(View.GONE, picker.line_add.getVisibility());

        // A second click on the same contact takes the pick back, and the emptied GroupContacts/u1
        // branch goes with it.
        row(picker, R.id.recyclerview, 1).performClick();
        assertNull(value("GroupContacts/u1"));
        assertEquals(View.GONE, picker.line_next.getVisibility());

        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings).getActionView();
        // The filter ignores case, so "dI" matches Dina alone and the filtered list holds one item
        // at row 0.
        search.setQuery("dI", false);
        settle();
        assertEquals(1, picker.recycler.getItemCount());
        assertEquals("Dina", text(row(picker, R.id.recyclerview, 0), R.id.txt_id));

        row(picker, R.id.recyclerview, 0).performClick();
        settle();
        // A click on a pick in the picks row removes it as well.
        row(picker, R.id.recyclerview_one, 0).performClick();
        assertNull(value("GroupContacts/u1"));

        row(picker, R.id.recyclerview, 0).performClick();
        // Leaving the picker by back clears every pick it made.
        picker.onBackPressed();
        assertNull(value("GroupContacts/u1"));

        // a picks screen that was left follows the picks no more
        NewGroupActivity closed = open(NewGroupActivity.class, "group_type", "new_group").pause().stop().destroy().get();
        FirebaseDatabase.getInstance().getReference("GroupContacts/u1/u3").setValue(value("Users/u3"));
        assertEquals(View.GONE, closed.line_next.getVisibility());
    }

    @Test
    public void createGroupMakesOwnerAndChattersAndNotifies() throws Exception {
        host("u1", "+15550001");
        launch(NewGroupActivity.class, "group_type", "new_group");
        // The pick is written straight into the tree with Chen's user record, as a click in the
        // picker would write it.
        FirebaseDatabase.getInstance().getReference("GroupContacts/u1/u3").setValue(value("Users/u3"));
        NewGroupSubActivity sub = launch(NewGroupSubActivity.class);

        // With no name nothing is created, so GroupMessage still holds only the seeded group.
        sub.btn_send.performClick();
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("GroupMessage"));

        sub.edt_msg.setText("Trip");
        sub.btn_send.performClick();
        assertEquals("Owner", value("GroupMessage/Trip/members/u1/type"));
        assertEquals("Chatter", value("GroupMessage/Trip/members/u3/type"));
        assertEquals("Chen", value("GroupMessage/Trip/members/u3/name"));
        assertEquals("accept", value("UserGroup/u1/Trip"));
        assertEquals("accept", value("UserGroup/u3/Trip"));
        assertEquals("true", value("GroupMsgState/u3/Trip"));
        // Only the added chatter gets the unread flag; the creator gets none.
        assertNull(value("GroupMsgState/u1/Trip"));
        // Creating the group clears the picks.
        assertNull(value("GroupContacts/u1"));
        Map<String, String> form = notification();
        assertEquals("Group Created", form.get("title"));
        assertEquals("Asha Created Group: Trip", form.get("body"));
        assertEquals(HomeActivity.class.getName(), next(sub).getComponent().getClassName());
    }

    @Test
    public void addParticipantsMakesThePicksChatters() throws Exception {
        host("u1", "+15550001");
        GroupDetailActivity detail = launch(GroupDetailActivity.class, "group_name", "Friends");
        detail.line_add_user.performClick();
        Intent add = next(detail);
        // The detail screen passes old_group, which makes the picker show line_add instead of
        // line_next.
        assertEquals("old_group", add.getStringExtra("group_type"));
        // Built from the intent that was started, so the picker gets the extras the detail screen
        // set.
        NewGroupActivity picker = Robolectric.buildActivity(NewGroupActivity.class, add).setup().get();
        settle();

        row(picker, R.id.recyclerview, 1).performClick();
        // Rows 1 and 2 are both picked, so two new members join at once.
        row(picker, R.id.recyclerview, 2).performClick();
        assertEquals(View.VISIBLE, picker.line_add.getVisibility());
        picker.line_add.performClick();
        assertEquals("Chatter", value("GroupMessage/Friends/members/u4/type"));
        assertEquals("accept", value("UserGroup/u4/Friends"));
        assertEquals("true", value("GroupMsgState/u4/Friends"));
        assertNull(value("GroupContacts/u1"));
        // one request names both new members
        JSONArray to = new JSONArray(notification().get("notification_data"));
        assertEquals(2, to.length());
        assertEquals("Dina", to.getJSONObject(1).getString("sender_name"));
        // Waits half a second to show that no second request follows: one request covers both new
        // members.
        Thread.sleep(500);
        assertTrue(NotificationServer.received.isEmpty());
        assertEquals(HomeActivity.class.getName(), next(picker).getComponent().getClassName());
    }
}
