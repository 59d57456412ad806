/*
 * Tests the story reading page: loading a story from a link, the reader's colour, font and scroll
 * controls, bookmarking from the toolbar, and rating. Each test opens StoryActivity with a story
 * link and waits in openStory until the fragment's story has a description, because replies arrive
 * off the main thread. It then inspects views, the HTML given to the WebView, the stored database
 * row, SharedPreferences and the server's data and request list. latestDialog and clickPositive
 * are package-visible so StoryActivityTest reuses them for its confirmation dialogs.
 */
package com.torvavel.kahani.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Read a story, reader controls, bookmark, rate. */
@RunWith(RobolectricTestRunner.class)
public class StoryDescriptionFragmentTest extends StoryServerSupport {

    /**
     * The description stays empty until the server reply has been handled, so its becoming
     * non-empty marks the page as loaded.
     */
    static StoryDescriptionFragment openStory(StoryActivity activity) throws InterruptedException {
        StoryDescriptionFragment page = (StoryDescriptionFragment) shown(activity);
        waitUntil(() -> !page.story.description.isEmpty());
        return page;
    }

    private static String text(StoryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null when no row has this id, because optJSONObject(0) on an empty array returns null.
     */
    private static JSONObject row(String id) {
        return new StoryDatabase(RuntimeEnvironment.getApplication()).queryByColumn("story", "id", id).optJSONObject(0);
    }

    /**
     * The data of the last loadDataWithBaseURL call, i.e. the styled HTML the page rendered, which
     * holds the story text and the reader colours.
     */
    private static String html(StoryActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Idles first so the toolbar menu is built; 1 is the id the bookmark item carries on this
     * page.
     */
    private static void tapBookmark(StoryActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so work the button handler posts has run before the caller asserts.
     */
    static void clickPositive() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readingSavesTheStoryAndShowsItThenTheCachedRowKeepsItsBookmark() throws Exception {
        // The first read raises the server's views_count to 6 and saves the story locally,
        // unbookmarked, with a read date and the same count.
        StoryActivity activity = startStories("kahani://story?id=601");
        openStory(activity);
        assertEquals("The Old Banyan Tree", text(activity, R.id.tv_title));
        assertEquals("12 Comments", text(activity, R.id.btn_comments));
        assertEquals("12", text(activity, R.id.tv_comment_count));
        assertEquals("By 1 peoples", text(activity, R.id.tv_rate_count));
        assertEquals("3.00", text(activity, R.id.tv_rating));
        assertTrue(html(activity).contains("placeholder prose for story 601"));
        assertEquals(6, server.data.getJSONArray("stories").getJSONObject(0).getInt("views_count"));
        JSONObject saved = row("601");
        assertEquals("0", saved.getString("bookmark"));
        assertFalse(saved.getString("read_date").isEmpty());
        assertEquals(6, saved.getInt("views_count"));

        // Marks the cached row bookmarked and reopens: title and a view count of 6 show at once
        // from the cache, the reply raises the row to 7, and the bookmark flag survives that
        // update.
        new StoryDatabase(activity).updateValue("story", "id", new String[]{"601"}, "bookmark", "1");
        StoryActivity again = startStories("kahani://story?id=601");
        assertEquals("The Old Banyan Tree", text(again, R.id.tv_title));
        assertEquals("6", text(again, R.id.tv_views));
        waitUntil(() -> row("601").optInt("views_count") == 7);
        assertEquals("1", row("601").optString("bookmark"));
    }

    @Test
    public void readerControlsSwapColoursSetTheFontAndHideBarsOnScroll() throws Exception {
        StoryActivity activity = startStories("kahani://story?id=602");
        StoryDescriptionFragment page = openStory(activity);
        // Light mode is the default, with a white page background.
        assertTrue(html(activity).contains("background-color:#FFFFFF"));

        // The theme toggle re-renders with a black background and white text, swaps the icon and
        // stores MODE as true.
        activity.findViewById(R.id.ll_settheme).performClick();
        assertTrue(html(activity).contains("background-color:#000000;color:#FFFFFF"));
        assertEquals(R.drawable.lightoff, shadowOf(page.themeImage.getDrawable()).getCreatedFromResId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MODE", false));

        activity.findViewById(R.id.ll_setsize).performClick();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar_zoom);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // setProgress does not end a touch, so the listener's onStopTrackingTouch is called
        // directly; progress 60 ends up stored as FONT 30 and the seek bar hides.
        seekBar.setProgress(60);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(activity).getInt("FONT", 0));
        assertEquals(View.GONE, seekBar.getVisibility());

        // Makes the WebView tall enough that the scroll view can actually move to 600 px.
        activity.findViewById(R.id.webView).getLayoutParams().height = 5000;
        activity.findViewById(R.id.webView).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View scrollView = activity.findViewById(R.id.scrollView);
        // At 300 the bars are still shown, at 600 the action bar and style bar hide, and scrolling
        // back to 450 shows both again.
        scrollView.scrollTo(0, 300);
        assertTrue(activity.getSupportActionBar().isShowing());
        scrollView.scrollTo(0, 600);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.style).getVisibility());
        scrollView.scrollTo(0, 450);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.style).getVisibility());
    }

    @Test
    public void bookmarkSavesAndAfterConfirmationRemoves() throws Exception {
        // An unknown id loads no story; waiting for three server requests lets the page finish its
        // requests before the tap, which then shows the loading toast instead of saving.
        StoryActivity unknown = startStories("kahani://story?id=999");
        waitUntil(() -> server.requests.size() == 3);
        tapBookmark(unknown);
        assertEquals(unknown.getString(R.string.loading_data), ShadowToast.getTextOfLatestToast());

        StoryActivity activity = startStories("kahani://story?id=603");
        StoryDescriptionFragment page = openStory(activity);
        // The first tap bookmarks straight away; the second only asks, so the row stays "1" until
        // the positive button.
        tapBookmark(activity);
        assertEquals("1", row("603").optString("bookmark"));
        assertEquals(activity.getString(R.string.saved_to_database), ShadowToast.getTextOfLatestToast());
        assertTrue(page.story.bookmarked);

        tapBookmark(activity);
        assertEquals("1", row("603").optString("bookmark"));
        clickPositive();
        assertEquals("0", row("603").optString("bookmark"));
        assertEquals(activity.getString(R.string.removed_from_database), ShadowToast.getTextOfLatestToast());
        assertFalse(page.story.bookmarked);
    }

    @Test
    public void firstRatingIsSavedAndPostedThenNoDoneAndOfflineNothingIsSent() throws Exception {
        StoryActivity activity = startStories("kahani://story?id=604");
        openStory(activity);
        activity.findViewById(R.id.ll_rate).performClick();
        ((RatingBar) latestDialog().findViewById(R.id.ratingBar)).setRating(5);
        clickPositive();
        waitUntil(() -> "Rated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity).getInt("rate-604", 0));
        JSONObject story = server.data.getJSONArray("stories").getJSONObject(3);
        assertEquals(5, story.getInt("ratings_count"));
        assertEquals((4.2 * 4 + 5) / 5, story.getDouble("ratings"), 0.001);

        // Once a story is rated, the dialog opens with its positive button hidden, so it cannot be
        // rated again.
        activity.findViewById(R.id.ll_rate).performClick();
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        StoryActivity other = startStories("kahani://story?id=605");
        openStory(other);
        // Counts requests before going offline; the offline rating shows the no-internet toast,
        // stores no rating and adds no request.
        int requests = server.requests.size();
        setOffline();
        other.findViewById(R.id.ll_rate).performClick();
        clickPositive();
        assertEquals(other.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(other).getInt("rate-605", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, server.requests.size());
    }
}
