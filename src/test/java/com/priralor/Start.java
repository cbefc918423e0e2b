/*
 * Holds the setup that every test shares. host() replaces the database tree with the seed, signs a
 * user in and empties the list of captured notification requests, so it must run before any
 * activity is built. settle() lets the main looper run its posted work and frames. The start test
 * uses both, then walks the decor view to print the texts of its visible views and renders it into
 * a PNG.
 */
package com.priralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import notification.NotificationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start, with Robolectric as the host: it signs the seeded user in through the auth stand-in,
 * fills the database stand-in from stubs/seed.json, runs the notification stand-in, launches
 * HomeActivity, prints the texts the screen shows and draws it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The host's part: the seed, the signed-in user and the notification server. */
    static void host(String uid, String phoneNumber) throws Exception {
        // The path is relative, so the run must start in the folder that holds stubs/. load() also
        // drops every listener, so screens from an earlier call stop following the tree.
        FirebaseDatabase.getInstance().load(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        FirebaseAuth.getInstance().signIn(uid, phoneNumber);
        NotificationServer.start(RuntimeEnvironment.getApplication().getString(R.string.notification_url));
        // Emptied after the server starts, so notification() sees only requests made after this
        // call.
        NotificationServer.received.clear();
    }

    /** Runs what the main thread has due, frames included. */
    static void settle() {
        // Robolectric's paused main looper runs posted work only when told to; idling for a second
        // also runs anything delayed up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void start() throws Exception {
        host("u1", "+15550001");
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Takes the size that setup() laid out; native graphics mode makes the draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn to target/home.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there; INVISIBLE
        // counts as hidden too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
