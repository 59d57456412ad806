/*
 * Base class for page tests that need the story API: a new server per test is loaded from a JSON
 * file and StoryRegistry.baseUrl is pointed at it. It also offers helpers for starting
 * StoryActivity, seeding rows, reading the shown fragment, switching connectivity, and pressing
 * back or a menu item. Most helpers idle the main looper before or after acting, because fragment
 * transactions, menus and dialog handlers run through posted messages.
 */
package com.torvavel.kahani.pages;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.data.local.StoryRegistry;
import com.torvavel.kahani.stub.StoryApiServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in API server for each test and points StoryRegistry.baseUrl at it. */
public abstract class StoryServerSupport {
    /**
     * Set anew before every test, so tests can read its data and request list without seeing
     * another test's changes.
     */
    protected StoryApiServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port and url() reports it, so baseUrl must be set
        // here, before any activity makes a request.
        server = StoryApiServer.start(new File("stubs/server/stories.json"), 0);
        StoryRegistry.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the port before the next test starts its own server.
        server.stop();
    }

    /** Runs the main looper until the condition holds: ApiClient's replies come from a pool thread. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s; each round idles the main looper so posted replies run, then sleeps
        // 20 ms so the pool thread can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** StoryActivity as a link starts it, or as the log-in starts it when link is null. */
    protected static StoryActivity startStories(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryActivity.class);
        // With a link, the intent looks like an opened deep link: ACTION_VIEW with the link as
        // data.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        return Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
    }

    /** A story row as the app saves it; a null readDate leaves read_date out. */
    protected static void saveStory(String id, String readDate, String bookmark) throws Exception {
        // Every seeded row gets the title "Story <id>", which the list tests assert.
        new StoryDatabase(RuntimeEnvironment.getApplication()).insert("story", new JSONObject().put("id", id).put("title", "Story " + id).put("read_date", readDate).put("bookmark", bookmark));
    }

    protected static Fragment shown(StoryActivity activity) {
        // Idles first so pending fragment transactions are committed before the content frame is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Takes the active network away and returns it, for setting it back with setNetwork. */
    protected static NetworkInfo setOffline() {
        // Null when no network was active, in which case setNetwork(null) later leaves the device
        // offline.
        NetworkInfo active = connectivity().getActiveNetworkInfo();
        setNetwork(null);
        return active;
    }

    protected static void setNetwork(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Back as on a phone: the support library pops its back stack, else the system answers the
     * activity's back request with finish(), an answer Robolectric's host leaves out on SDK 35.
     */
    protected static void pressBack(StoryActivity activity) {
        // popBackStackImmediate returns false when there is nothing to pop, and only then is the
        // activity finished.
        if (!activity.getSupportFragmentManager().popBackStackImmediate()) activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void menu(StoryActivity activity, int id) {
        // Idles before so the toolbar menu is inflated, and after so the item's fragment change or
        // dialog has happened by the time the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
