/*
 * Exercises CommentsFragment on stories 601 and 603, each reached through a deep link, the story
 * page and its comments button. send types into commentInput and clicks send. nameDialog fills the
 * EditText in the latest dialog's custom frame and presses the positive button, using
 * StoryDescriptionFragmentTest's dialog helpers. The first test covers paging, the empty-comment
 * toast and the name prompt. The second starts with a saved username, so no prompt appears.
 */
package com.torvavel.kahani.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.local.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Comments of a story, paged, and posting one. */
@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentTest extends StoryServerSupport {

    private static CommentsFragment openComments(String storyId) throws InterruptedException {
        StoryActivity activity = startStories("kahani://story?id=" + storyId);
        StoryDescriptionFragmentTest.openStory(activity);
        activity.findViewById(R.id.btn_comments).performClick();
        return (CommentsFragment) shown(activity);
    }

    private static void send(CommentsFragment page, String comment) {
        page.commentInput.setText(comment);
        page.getView().findViewById(R.id.send).performClick();
    }

    private static AlertDialog nameDialog(String name) {
        AlertDialog dialog = StoryDescriptionFragmentTest.latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        StoryDescriptionFragmentTest.clickPositive();
        return dialog;
    }

    @Test
    public void commentsArePagedAndAPostAsksForANameThenShowsOnTop() throws Exception {
        CommentsFragment page = openComments("601");
        waitUntil(() -> page.comments.size() == 10);
        assertEquals("com.torvavel.kahani-Katha-601", server.requests.get(server.requests.size() - 1).get("key"));
        assertEquals("Comment 12 on The Old Banyan Tree", page.comments.get(0).message);
        assertEquals(View.GONE, page.statusLayout.getVisibility());

        page.listView.onScrollStateChanged(page.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // With 10 comments loaded, onScroll(5, 6, 11) makes index 10 the last visible one, which
        // requests the next page and brings the total to 12.
        page.listView.onScroll(page.listView, 5, 6, 11);
        waitUntil(() -> page.comments.size() == 12);

        // An empty comment is rejected locally with a toast, and no name dialog opens.
        send(page, "");
        assertEquals("Comment must not be empty", ShadowToast.getTextOfLatestToast());

        send(page, "A fine story");
        AlertDialog blank = nameDialog("");
        // A blank name brings up a fresh dialog, so the one answered with Asha is a different
        // object from the first.
        assertNotSame(blank, nameDialog("Asha"));
        // The posted comment is added on top, taking the count from 12 to 13.
        waitUntil(() -> page.comments.size() == 13);
        assertEquals("A fine story", page.comments.get(0).message);
        assertEquals("Asha", page.comments.get(0).name);
        assertEquals("", page.commentInput.getText().toString());
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha", new PrefsManager(RuntimeEnvironment.getApplication()).getString("username"));
        // The server's own data now holds 13 comments for story 601.
        assertEquals(13, server.data.getJSONArray("stories").getJSONObject(0).getJSONArray("comments").length());
    }

    @Test
    public void storyWithoutCommentsSaysSoAndARefusedPostShowsTheServerMessage() throws Exception {
        // A saved username lets send skip the name dialog.
        new PrefsManager(RuntimeEnvironment.getApplication()).putString("username", "Asha");
        CommentsFragment page = openComments("603");
        String noComment = RuntimeEnvironment.getApplication().getString(R.string.no_comment);
        waitUntil(() -> noComment.equals(page.statusText.getText().toString()));
        assertEquals(View.VISIBLE, page.emptyImage.getVisibility());

        // Spaces pass the local empty check, which only rejects "", so the server refuses the post
        // and its message appears in an alert dialog.
        send(page, "   ");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Name and message are required", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, page.comments.size());
    }
}
