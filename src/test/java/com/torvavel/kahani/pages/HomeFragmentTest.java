/*
 * Covers HomeFragment and StoryActivity start-up against the server from StoryServerSupport. It
 * checks the config request, the rendering of the six home sections, the caching of the reply
 * under homedata, the app_active gate with its suspended screen and promotions, refresh, and
 * kahani deep links. Tests edit server.data before starting an activity to shape the reply.
 * Stopping the server partway through shows what a later start reads back from preferences.
 * loadedHome is shared with the other page tests.
 */
package com.torvavel.kahani.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.data.local.StoryRegistry;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Home, the app-active gate, refresh, links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeFragmentTest extends StoryServerSupport {

    /**
     * Waits for the first reply to fill sections, so callers can then click rows.
     */
    static HomeFragment loadedHome(StoryActivity activity) throws InterruptedException {
        HomeFragment home = (HomeFragment) shown(activity);
        waitUntil(() -> home.sections.size() > 0);
        return home;
    }

    private static View row(HomeFragment home, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. The
        // h2000dp screen makes all six rows fit.
        return home.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsEachSectionTypeAndTheCachedReplyAtTheNextStart() throws Exception {
        // Marks story 614 as saved, so the first Popular entry shows iv_save and the second does
        // not.
        saveStory("614", null, "1");
        StoryActivity activity = startStories(null);
        HomeFragment home = (HomeFragment) shown(activity);
        // Read before waiting, while the config request is still in flight.
        assertEquals(activity.getString(R.string.loading_data), home.statusText.getText().toString());
        waitUntil(() -> home.sections.size() > 0);
        // Lets the RecyclerView lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertEquals("config", server.requests.get(0).get("action"));
        assertEquals(View.GONE, home.statusLayout.getVisibility());
        assertEquals("New Stories", text(row(home, 0), R.id.text));
        assertEquals("The Old Banyan Tree", text(row(home, 1), R.id.tv_title));
        assertEquals(4, ((GridView) row(home, 2).findViewById(R.id.gv_menu)).getAdapter().getCount());
        assertEquals("Popular", text(row(home, 3), R.id.tv_story_title));
        ViewGroup popular = (ViewGroup) row(home, 3).findViewById(R.id.lv_story);
        // The Popular section lists its 5 stories as direct children of a plain ViewGroup.
        assertEquals(5, popular.getChildCount());
        assertEquals(View.VISIBLE, popular.getChildAt(0).findViewById(R.id.iv_save).getVisibility());
        assertEquals(View.GONE, popular.getChildAt(1).findViewById(R.id.iv_save).getVisibility());
        // The promotion row is a WebView whose HTML refers to the promo image.
        assertTrue(shadowOf((WebView) row(home, 4).findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("img/promo.png"));
        assertEquals("All Stories", text(row(home, 5), R.id.text));
        // Child 0 of the switcher is the normal content; child 1 is the suspended screen.
        assertEquals(0, activity.viewSwitcher.getDisplayedChild());
        assertTrue(new PrefsManager(activity).getString("homedata").contains("All Stories"));

        server.stop();
        // With the server down, the next start rebuilds all 6 sections from homedata and hides the
        // status layout, then toasts the connection error.
        HomeFragment cached = (HomeFragment) shown(startStories(null));
        assertEquals(6, cached.sections.size());
        assertEquals(View.GONE, cached.statusLayout.getVisibility());
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error in server connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeReplyThatIsNotJsonOnlyToasts() throws Exception {
        // A base URL pointing at an image gives a reply that is not JSON, so no sections load and
        // the status layout stays visible.
        StoryRegistry.baseUrl = server.url() + "img/promo.png";
        HomeFragment home = (HomeFragment) shown(startStories(null));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Data Failed to get from server", ShadowToast.getTextOfLatestToast());
        assertEquals(0, home.sections.size());
        assertEquals(View.VISIBLE, home.statusLayout.getVisibility());
    }

    @Test
    public void noInternetShowsItsStatusText() {
        setOffline();
        StoryActivity activity = startStories(null);
        activity.showFragment(new HomeFragment(), "Home");
        HomeFragment home = (HomeFragment) shown(activity);
        assertEquals(activity.getString(R.string.no_internet), home.statusText.getText().toString());
        // Offline, no request reaches the server at all.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void inactiveAppShowsTheSuspendedScreenAndRemembersIt() throws Exception {
        // app_active set to 0 makes the next start switch to the suspended screen.
        server.data.getJSONObject("config").put("app_active", 0);
        StoryActivity activity = startStories(null);
        waitUntil(() -> activity.viewSwitcher.getDisplayedChild() == 1);

        assertEquals("Our other app", ((TextView) activity.findViewById(R.id.tv_susepended_title)).getText().toString());
        assertEquals("Stories in audio, read aloud.", ((TextView) activity.findViewById(R.id.tv_susepended_desc)).getText().toString());
        WebView bottom = (WebView) activity.findViewById(R.id.wv_ifsuspended);
        assertTrue(shadowOf(bottom).getLastLoadDataWithBaseURL().data.contains(server.url() + "img/promo.png"));
        activity.findViewById(R.id.ll_main_suspended).performClick();
        // Tapping the top promotion opens its link, here the server's promo path.
        assertEquals(server.url() + "promo", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The inactive state is saved as isActive, so a later start with the server down stays
        // inactive.
        assertFalse(new PrefsManager(activity).getBoolean("isActive"));
        server.stop();
        assertFalse(startStories(null).appActive);
    }

    @Test
    public void configWithoutOnePromotionStillShowsTheOther() throws Exception {
        JSONObject config = server.data.getJSONObject("config");
        config.put("app_active", 0);
        // Without bottom_ad the top promotion still shows, and the bottom WebView is never loaded.
        JSONObject bottomAd = (JSONObject) config.remove("bottom_ad");
        StoryActivity activity = startStories(null);
        waitUntil(() -> activity.viewSwitcher.getDisplayedChild() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main_suspended).getVisibility());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.wv_ifsuspended)).getLastLoadDataWithBaseURL());

        // Clears the cached reply, so the second start is not fed the earlier config from
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("homedata").commit();
        config.remove("top_ad");
        config.put("bottom_ad", bottomAd);
        StoryActivity bottomOnly = startStories(null);
        waitUntil(() -> bottomOnly.viewSwitcher.getDisplayedChild() == 1);
        assertEquals(View.GONE, bottomOnly.findViewById(R.id.ll_main_suspended).getVisibility());
        assertNotNull(shadowOf((WebView) bottomOnly.findViewById(R.id.wv_ifsuspended)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void refreshPostsConfigWithoutCacheAndReplacesTheSections() throws Exception {
        StoryActivity activity = startStories(null);
        HomeFragment home = loadedHome(activity);
        JSONArray sections = server.data.getJSONArray("home");
        // Dropping the sixth section and renaming the first makes the refreshed reply easy to tell
        // apart: 5 sections, the first titled Fresh Stories.
        sections.remove(5);
        sections.getJSONObject(0).put("title", "Fresh Stories");

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The refresh menu action shows a toast at once, before the reply arrives.
        toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        waitUntil(() -> home.sections.size() == 5);

        // The refresh request sends cache as 0.
        assertEquals("0", server.requests.get(server.requests.size() - 1).get("cache"));
        assertEquals("Fresh Stories", home.sections.get(0).title);
        assertTrue(new PrefsManager(activity).getString("homedata").contains("Fresh Stories"));
    }

    @Test
    public void linksOpenTheStoryTheListOrHome() {
        StoryDescriptionFragment story = (StoryDescriptionFragment) shown(startStories("kahani://story?id=605"));
        assertEquals("605", story.getArguments().getString("id"));

        CategoryListFragment category = (CategoryListFragment) shown(startStories("kahani://story?category=2"));
        assertEquals("2", category.getArguments().getString("category"));

        CategoryListFragment filter = (CategoryListFragment) shown(startStories("kahani://story?filter=new"));
        assertEquals("new", filter.getArguments().getString("filter"));

        // A kahani link with no id, category or filter falls back to home.
        assertTrue(shown(startStories("kahani://story")) instanceof HomeFragment);
    }
}
