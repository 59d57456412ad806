/*
 * Drives one full Robolectric launch. It starts the server from a JSON file, redirects
 * StoryRegistry.baseUrl to it before any activity is built, and then builds activities from real
 * launch intents, advancing the paused main looper so that posted and delayed work runs. launch
 * turns any explicit intent into a fully set-up activity, and printTexts walks the view tree depth
 * first. The server is stopped only after the screenshot is written.
 */
package com.torvavel.kahani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvavel.kahani.data.local.StoryRegistry;
import com.torvavel.kahani.stub.StoryApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher would, under Robolectric as the host: the manifest's
 * MAIN/LAUNCHER activity, with the stand-in API server up and StoryRegistry.baseUrl pointed at
 * it, the 2 s splash, then the activity it opened, whose name and visible
 * texts are printed and whose screen is saved to target/start-screen.png. Not part of the test
 * run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StoryApiServer server = StoryApiServer.start(new File("stubs/server/stories.json"), 0);
        // This must come before the launcher is built, so the first requests of both activities
        // reach the local server.
        StoryRegistry.baseUrl = server.url();
        System.out.println("Stand-in API server at " + server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The intent comes from the package manager's launch lookup, so it names the manifest's
        // launcher activity.
        Activity launcher = launch(launch);
        // Advances the looper clock by 2100 ms, just past the 2 s splash, so the splash's delayed
        // start has run before its next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // getNextStartedActivity only records the intent the splash started, so the target
        // activity is built here by hand. If the splash started nothing, this is null and launch
        // throws.
        Activity shown = launch(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getClass().getName() + ", now showing " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView());

        View screen = shown.getWindow().getDecorView();
        // setup has already laid out the decor view. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        server.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty TextView prints its hint instead, for example an empty input box shows its
            // placeholder.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
