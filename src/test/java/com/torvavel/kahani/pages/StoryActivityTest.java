/*
 * Exercises the main stories screen against the server set up in StoryServerSupport: the
 * saved-stories list, the offline page with its tabs, the online banner and ads, settings, the
 * overflow menu, back handling and the toolbar up button. Stories are seeded straight into
 * StoryDatabase, the activity is started through startStories, menu items are fired on the toolbar
 * and the fragment in the content frame is read back with shown(). Several checks read
 * package-visible fields of the activity and fragments (stories, emptyView, adCounter,
 * exitAfterAd, interstitialAd). The confirmation dialogs are driven with the helpers of
 * StoryDescriptionFragmentTest.
 */
package com.torvavel.kahani.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved stories, offline, online banner, settings, menu, back and exit, ads. */
@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest extends StoryServerSupport {

    /**
     * A new StoryDatabase over the application context on each call, so every read sees what the
     * app has already written.
     */
    private static StoryDatabase database() {
        return new StoryDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * The 50 ms idle lets the RecyclerView bind and lay out its rows;
     * findViewHolderForAdapterPosition gives null for a position not laid out, which would throw
     * here.
     */
    private static View row(SavedStoriesFragment list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView recyclerView = (RecyclerView) list.getView().findViewById(R.id.rv);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the data URI of the next intent started anywhere in the application, which is where
     * store and browser links are recorded.
     */
    private static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void savedStoriesShowNewestReadFirstOpenAndRemoveThroughTheShownIcon() throws Exception {
        // 602 has the later read date and no bookmark, 603 the earlier date and a bookmark, so 602
        // must come first although it was saved first.
        saveStory("602", "2026-12-03 10:00:00", "0");
        saveStory("603", "2026-12-02 10:00:00", "1");
        StoryActivity activity = startStories(null);
        menu(activity, R.id.action_saved);
        SavedStoriesFragment saved = (SavedStoriesFragment) shown(activity);
        assertEquals("Story 602", ((TextView) row(saved, 0).findViewById(R.id.tv_title)).getText().toString());
        // Tapping row 1 opens 603's description page, which receives the story id in its
        // arguments.
        row(saved, 1).performClick();
        assertEquals("603", shown(activity).getArguments().getString("id"));
        // Tapping the banner returns to the saved list; the fragment is fetched again because a
        // new instance takes the content frame.
        activity.findViewById(R.id.ll_offline).performClick();
        saved = (SavedStoriesFragment) shown(activity);

        View icon = row(saved, 0).findViewById(R.id.iv_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon tint tells the rows apart: white on the unbookmarked row 0, a different colour
        // on the bookmarked row 1.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), ((ImageView) icon).getDrawable().getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#E64A19"), PorterDuff.Mode.SRC_ATOP), ((ImageView) row(saved, 1).findViewById(R.id.iv_icon)).getDrawable().getColorFilter());
        icon.performClick();
        assertEquals("Would you like to remove the story ?", ((TextView) StoryDescriptionFragmentTest.latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Answering no keeps 602 both in the database and in the adapter's list of two.
        StoryDescriptionFragmentTest.latestDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, database().queryByColumn("story", "id", "602").length());
        assertEquals(2, saved.stories.size());
        icon.performClick();
        // Confirming deletes 602 and shows the toast; the empty view stays hidden because 603
        // remains and moves up to row 0.
        StoryDescriptionFragmentTest.clickPositive();
        assertEquals(0, database().queryByColumn("story", "id", "602").length());
        assertEquals("Removed from Recent Story List", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, saved.emptyView.getVisibility());
        View last = row(saved, 0).findViewById(R.id.iv_icon);
        assertEquals(View.VISIBLE, last.getVisibility());
        // Removing the last row leaves the list empty, which is when the empty view appears.
        last.performClick();
        StoryDescriptionFragmentTest.clickPositive();
        assertEquals(0, database().queryByColumn("story", "id", "603").length());
        assertEquals(View.VISIBLE, saved.emptyView.getVisibility());
    }

    @Test
    public void offlineShowsRecentAndBookmarkedTabsAndRetryWaitsForAConnection() throws Exception {
        // 601 is bookmarked and 602 is not, so the recent tab should hold both stories and the
        // bookmarked tab only 601.
        saveStory("601", "2026-12-01 10:00:00", "1");
        saveStory("602", "2026-12-03 10:00:00", "0");
        // Keeps the network that was active so the retry step can restore it later.
        NetworkInfo network = setOffline();
        StoryActivity activity = startStories(null);
        NoInternetFragment offline = (NoInternetFragment) shown(activity);
        // Offline, the banner and the ad view are hidden and no banner ad load is started.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_offline).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(((AdView) activity.findViewById(R.id.adView)).isLoading());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        SavedStoriesFragment recent = null, bookmarked = null;
        // Both tabs are the same class, so they are told apart by their "type" argument: 0 for
        // recent, 1 for bookmarked.
        for (Fragment fragment : offline.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SavedStoriesFragment && fragment.getArguments().getInt("type") == 0) recent = (SavedStoriesFragment) fragment;
            if (fragment instanceof SavedStoriesFragment && fragment.getArguments().getInt("type") == 1) bookmarked = (SavedStoriesFragment) fragment;
        }
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) activity.findViewById(R.id.tab_items);
        assertEquals("RECENT STORIES", tabs.getTabAt(0).getText().toString());
        assertEquals("BOOKMARKED", tabs.getTabAt(1).getText().toString());
        assertEquals(2, recent.stories.size());
        assertEquals(1, bookmarked.stories.size());

        // Removing from the bookmarked tab only resets the bookmark flag to "0"; the row stays
        // because the story is still in the recent list.
        row(bookmarked, 0).findViewById(R.id.iv_icon).performClick();
        StoryDescriptionFragmentTest.clickPositive();
        assertEquals("0", database().queryByColumn("story", "id", "601").optJSONObject(0).optString("bookmark"));
        assertEquals(View.VISIBLE, bookmarked.emptyView.getVisibility());

        // Row 1 of the recent tab is the older 601; back pops the description page and shows the
        // offline page again.
        row(recent, 1).performClick();
        assertTrue(shown(activity) instanceof StoryDescriptionFragment);
        pressBack(activity);
        offline = (NoInternetFragment) shown(activity);
        // Retry with no network keeps the offline page; once the saved network is restored, retry
        // opens the home page.
        offline.getView().findViewById(R.id.btn_retry).performClick();
        assertTrue(shown(activity) instanceof NoInternetFragment);
        setNetwork(network);
        offline.getView().findViewById(R.id.btn_retry).performClick();
        assertTrue(shown(activity) instanceof HomeFragment);
        // Leaving the offline page must also drop its tab fragments from the activity's fragment
        // manager.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) assertFalse(fragment instanceof SavedStoriesFragment);
    }

    @Test
    public void onlineBannerIsGreenWithTheSaveIconUntil20sAndAdsAreRequested() {
        StoryActivity activity = startStories(null);
        View banner = activity.findViewById(R.id.ll_offline);
        // Online, the banner shows the green background and save icon, and both the banner ad and
        // the interstitial are requested at start.
        assertEquals(activity.getResources().getColor(R.color.h_green_600), ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(R.drawable.ic_save_white_24dp, shadowOf(((ImageView) activity.findViewById(R.id.iv_info)).getDrawable()).getCreatedFromResId());
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
        assertTrue(activity.interstitialAd.isLoaded());
        // At 19 s the banner is still visible and after 2 s more (21 s) it is gone, so it hides
        // somewhere between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void settingsShowTheVersionOpenTheStoreClearDataAndSwitchNotifications() throws Exception {
        saveStory("601", "2026-12-01 10:00:00", "1");
        StoryActivity activity = startStories(null);
        menu(activity, R.id.action_setting);
        // Idles so the settings list has laid out its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ListView list = (ListView) shown(activity).getView();
        View version = list.getChildAt(0);
        assertEquals("Version - 1.0", ((TextView) version.findViewById(android.R.id.title)).getText().toString());

        // Clicking the version row opens the app's store page.
        list.performItemClick(version, 0, 0);
        assertEquals("market://details?id=com.torvavel.kahani", started());
        // Clearing data asks first; the story row survives until the positive button is pressed.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, database().rawQuery("SELECT * FROM story").length());
        StoryDescriptionFragmentTest.clickPositive();
        assertEquals(0, database().rawQuery("SELECT * FROM story").length());

        // getBoolean's default of true means the assertion only passes if clicking the row
        // actually wrote false.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_notify", true));
    }

    @Test
    public void menuShowsContactAndDisclaimerAndOpensStoreLinks() {
        StoryActivity activity = startStories(null);
        menu(activity, R.id.action_aboutus);
        // Contact and disclaimer each open a dialog; only the latest one is inspected.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Contact Us", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        menu(activity, R.id.action_disclaimer);
        assertEquals("Disclaimer", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        menu(activity, R.id.action_rate);
        assertEquals("market://details?id=com.torvavel.kahani", started());

        // Only this web search intent is given a resolving activity, and checkActivities(true)
        // makes starts with no resolver fail, so the test checks that the More item ends up
        // starting this web link.
        String web = "http://play.google.com/store/search?q=pub:Example+Studio";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(activity, R.id.action_more);
        assertEquals(web, started());
    }

    @Test
    public void backTwiceWithin2sExitsAfterTheAdAndOtherPagesReturnHome() throws Exception {
        StoryActivity activity = startStories(null);
        // The first back on home shows the press-again toast; after 2100 ms, past the two-second
        // window, another back counts as a first press and does not exit.
        pressBack(activity);
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressBack(activity);
        assertFalse(activity.isFinishing());

        // Back from another page returns home instead of leaving; adCounter is 0 after the first
        // return and 1 after the second, with an interstitial already loaded.
        activity.showFragment(new SavedStoriesFragment(), "Saved");
        pressBack(activity);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(0, activity.adCounter);
        assertTrue(activity.interstitialAd.isLoaded());
        activity.showFragment(new SavedStoriesFragment(), "Saved");
        pressBack(activity);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(1, activity.adCounter);

        // Two backs in quick succession on home finish the activity, with exitAfterAd set.
        pressBack(activity);
        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertTrue(activity.exitAfterAd);
    }

    @Test
    public void toolbarUpActsAsBack() {
        // The filter link opens a category list; a story pushed with a back-stack entry is popped
        // by the up item, returning to that list.
        StoryActivity activity = startStories("kahani://story?filter=new");
        activity.showFragmentWithBackStack(new StoryDescriptionFragment(), "Story", true);
        assertTrue(shown(activity) instanceof StoryDescriptionFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shown(activity) instanceof CategoryListFragment);
    }
}
