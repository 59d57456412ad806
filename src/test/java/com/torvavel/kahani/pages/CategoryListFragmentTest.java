/*
 * Drives CategoryListFragment through StoryServerSupport's server and helpers. It covers opening
 * from the home category grid, a first page of 10 stories and a second of 2 as scrolling reaches
 * the end, the new and saved marks on rows, the failure texts, and a tap through to
 * StoryDescriptionFragment with its analytics hit. The tall h2000dp screen lets every loaded row
 * be laid out, so row can fetch children by position. Both tests depend on server.requests
 * recording calls in order, with home's config request first.
 */
package com.torvavel.kahani.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.local.StoryRegistry;
import com.torvavel.kahani.other.MainApplication;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A category list, paged as the user scrolls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CategoryListFragmentTest extends StoryServerSupport {

    private static void scrollToEnd(CategoryListFragment list) {
        // The touch-scroll state is set before onScroll, the order a real drag produces.
        list.listView.onScrollStateChanged(list.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The total is one more than the story count. For example, 10 stories give onScroll(5, 6,
        // 11), whose last visible index, 10, is the final item.
        int total = list.stories.size() + 1;
        list.listView.onScroll(list.listView, total - 6, 6, total);
    }

    private static View row(CategoryListFragment list, int position) {
        // Idles 50 ms so new rows are laid out first. getChildAt counts from the first visible
        // row, so position 3 with first visible 0 is child 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.listView.getChildAt(position - list.listView.getFirstVisiblePosition());
    }

    @Test
    public void categoryCellOpensPagedListWithSavedMarksAndTapOpensTheStory() throws Exception {
        // Marks story 602 as saved with category 1, so the list's second row shows the saved mark.
        saveStory("602", null, "1");
        StoryActivity activity = startStories(null);
        HomeFragment home = HomeFragmentTest.loadedHome(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ((GridView) home.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.gv_menu)).getChildAt(0).performClick();

        CategoryListFragment list = (CategoryListFragment) shown(activity);
        waitUntil(() -> list.stories.size() == 10);
        // Index 1 is used because index 0 is home's config request.
        assertEquals("get_kathas", server.requests.get(1).get("action"));
        assertEquals("1", server.requests.get(1).get("category"));
        assertEquals(View.GONE, list.emptyLayout.getVisibility());
        View first = row(list, 0);
        assertEquals("The Old Banyan Tree", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("12", ((TextView) first.findViewById(R.id.tv_comments)).getText().toString());
        // The first row shows the new mark without the saved mark, and the saved row below shows
        // the reverse.
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.iv_save).getVisibility());
        View saved = row(list, 1);
        assertEquals(View.GONE, saved.findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.VISIBLE, saved.findViewById(R.id.iv_save).getVisibility());

        scrollToEnd(list);
        waitUntil(() -> list.stories.size() == 12);
        // The second page asks from offset 10, right after the first 10 stories.
        assertEquals("10", server.requests.get(2).get("start"));
        scrollToEnd(list);
        // After a short page, another scroll shows no_data without requesting again. The count
        // stays at config plus two pages.
        assertEquals(activity.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.requests.size());

        int hitsBefore = MainApplication.tracker.hits.size();
        // The hit count is taken before the click, so the hit at hitsBefore is the one this tap
        // sends.
        list.listView.performItemClick(row(list, 3), 3, 3);
        StoryDescriptionFragment story = (StoryDescriptionFragment) shown(activity);
        assertEquals(list.stories.get(3).id, story.getArguments().getString("id"));
        // The story is added on the back stack, so back returns to the list.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        Map<String, String> hit = MainApplication.tracker.hits.get(hitsBefore);
        assertEquals("View", hit.get("&ea"));
        assertEquals(list.stories.get(3).title, hit.get("&el"));
    }

    private static CategoryListFragment openFirstButton(StoryActivity activity) {
        HomeFragment home = (HomeFragment) shown(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Home's first row is the New Stories header, whose tap opens the list filtered by new.
        home.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (CategoryListFragment) shown(activity);
    }

    @Test
    public void replyThatIsNotJsonToastsAndAFailedConnectionShowsTheStatusText() throws Exception {
        StoryActivity activity = startStories(null);
        HomeFragmentTest.loadedHome(activity);
        // Pointing the base URL at an image makes the reply something other than JSON. This gives
        // a toast while the status text stays on loading_data.
        StoryRegistry.baseUrl = server.url() + "img/promo.png";
        CategoryListFragment list = openFirstButton(activity);
        assertEquals("new", list.getArguments().getString("filter"));
        waitUntil(() -> "Data Failed to get from server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loading_data), list.statusText.getText().toString());

        // With the server stopped, the new activity's home request toasts a connection error, and
        // the list then shows error_loading_data with no stories.
        server.stop();
        StoryActivity offline = startStories(null);
        waitUntil(() -> "Error in server connection".equals(ShadowToast.getTextOfLatestToast()));
        CategoryListFragment failed = openFirstButton(offline);
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_loading_data);
        waitUntil(() -> error.equals(failed.statusText.getText().toString()));
        assertTrue(failed.stories.isEmpty());
    }
}
