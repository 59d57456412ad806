/*
 * Shows one story as HTML in a WebView, first from the local story table and then refreshed from
 * the server. onActivityCreated reads the story id, sets up the WebView and reader controls, posts
 * a view count, requests the story, and fills the screen from SQLite if a cached row exists.
 * onSuccess stores the fetched story, inserting or updating the row, and only a first insert
 * rebinds the views. Theme, font size and per-story ratings live in default SharedPreferences, and
 * theme or font changes rebuild the page through prepareHtml. The bookmark menu item flips the
 * row's bookmark column and recolors its icon through invalidateOptionsMenu.
 */
package com.torvavel.kahani.pages;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavel.kahani.R;
import com.torvavel.kahani.ScrollViewWithListener;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.data.network.ApiClient;
import com.torvavel.kahani.data.network.ApiListener;
import com.torvavel.kahani.data.network.NetworkUtils;
import com.torvavel.kahani.model.Story;
import com.torvavel.kahani.other.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryDescriptionFragment extends Fragment implements View.OnClickListener, ApiListener {

    WebView webView;
    SharedPreferences prefs;
    int fontSize;
    SeekBar zoomSeekBar;
    /**
     * True while the font seek bar is shown. The size button toggles it, and letting go of the
     * seek bar sets it back to false.
     */
    boolean zoomVisible = false;
    boolean darkMode = false;
    String storyId;
    String storyTitle;
    ApiClient apiRequest;
    View progressBar;
    View styleView;
    ImageView themeImage;
    /**
     * Item id given to the bookmark item added in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private int bookmarkMenuId = 1;

    /**
     * Placeholder story until a cached or fetched one replaces it. The isEmpty checks on
     * description and title tell whether real data has arrived.
     */
    Story story = new Story(new JSONObject());
    String rawJson = "{}";
    StoryDatabase storyDatabase;

    /**
     * Mirrors whether the action bar and style bar are shown, so the scroll callbacks switch them
     * only on a real change.
     */
    boolean actionBarVisible = true;

    /**
     * Takes the first row matching storyId. With no rows the placeholder stays, and the screen
     * waits for the server response.
     */
    private void fillStoryFromSQLite() {
        //try getting story from database
        JSONArray caches = storyDatabase.queryByColumn("story", "id", storyId);
        if (caches.length() > 0) {
            story = new Story(caches.optJSONObject(0));
            bindViewsWithData();
            prepareHtml();
        }
    }

    private void callPostViewApi() {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "post_view");
        params.put("cache", "0");
        // Key is the package name, "-Katha-", then the story id. For id 42 that gives
        // "<package>-Katha-42". onSuccess does nothing for the "post_view" action.
        params.put("key", getActivity().getPackageName() + "-Katha-" + storyId);
        apiRequest.post("post_view", params);
    }

    private void callShowKathaApi() {
        //fetch story from server
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "get_kathas");
        params.put("id", storyId);
        // The reply comes back through onSuccess with action "get_kathas".
        apiRequest.post("get_kathas", params);
    }

    private void setUpControls() {
        // Rebuilds the menu so the bookmark icon is redrawn in its current color.
        getActivity().invalidateOptionsMenu();

        themeImage = ((ImageView) getView().findViewById(R.id.img_theme));
        zoomSeekBar = ((SeekBar) getView().findViewById(R.id.seekbar_zoom));
        styleView = getView().findViewById(R.id.style);
        zoomSeekBar.setVisibility(View.GONE);
        darkMode = isDarkMode();
        fontSize = getFontSize();

        // Progress is stored as twice the font size, so the default size of 20 gives progress 40.
        // The listener halves it again.
        zoomSeekBar.setProgress(fontSize * 2);

        //set up click and seek listeners
        getView().findViewById(R.id.ll_setsize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomVisible = !zoomVisible;
                zoomSeekBar.setVisibility(zoomVisible ? View.VISIBLE : View.GONE);
                Logger.trackEvent("Theme", "Zoom", zoomVisible ? "show" : "hide");
            }
        });

        getView().findViewById(R.id.ll_settheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the theme, saves it, and reloads the page so the new colors apply.
                darkMode = !darkMode;
                saveDarkMode(darkMode);
                prepareHtml();
                Logger.trackEvent("Theme", "Color", darkMode ? "black" : "white");
            }
        });

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The int cast truncates, so progress 41 gives size 20. The size applies live
                // while dragging but is saved only on release.
                StoryDescriptionFragment.this.fontSize = (int) (progress * 0.5);
                webView.getSettings().setDefaultFontSize(fontSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                zoomSeekBar.setVisibility(View.GONE);
                zoomVisible = false;

                // Saves first so the rebuilt page and later visits use the chosen size.
                saveFontSize(fontSize);
                prepareHtml();
            }
        });
    }

    /**
     * Needs the view created and a StoryActivity host. It sets the click and scroll listeners
     * again on every call, replacing the earlier ones.
     */
    private void bindViewsWithData() {
        ((StoryActivity)getActivity()).getSupportActionBar().setTitle(story.title);

        ((TextView) getView().findViewById(R.id.tv_title)).setText(story.title);
        ((TextView) getView().findViewById(R.id.tv_views)).setText(Logger.formatCount(story.viewsCount));
        ((TextView) getView().findViewById(R.id.tv_date)).setText(Logger.formatDate(story.publishedDate));
        ((TextView) getView().findViewById(R.id.tv_rating)).setText(String.format("%.2f",story.ratings));
        ((TextView) getView().findViewById(R.id.tv_rate_count)).setText("By " + Logger.formatCount(story.ratingsCount) + " peoples");
        ((TextView) getView().findViewById(R.id.tv_comment_count)).setText(Logger.formatCount(story.commentsCount));

        String commentButtonText;
        // Label example: 0 gives "No Comment", 1 gives "1 Comment", 5 gives "5 Comments".
        if (story.commentsCount == 0) {
            commentButtonText = "No Comment";
        } else if (story.commentsCount == 1) {
            commentButtonText = "1 Comment";
        } else {
            commentButtonText = story.commentsCount + " Comments";
        }

        ((TextView) getView().findViewById(R.id.btn_comments)).setText(commentButtonText);
        ((RatingBar) getView().findViewById(R.id.ratingBar)).setRating((float) story.ratings);

        getView().findViewById(R.id.btn_comments).setOnClickListener(this);
        getView().findViewById(R.id.ll_comment).setOnClickListener(this);
        getView().findViewById(R.id.ll_rate).setOnClickListener(this);

        ((ScrollViewWithListener) getView().findViewById(R.id.scrollView)).setOnScrollListener(new ScrollViewWithListener.OnScrollListener() {
            @Override
            public void onScrolledUp(int originalY, int scrolledY) {
                // Scrolling up brings back the style bar and action bar only if they were hidden,
                // then flips the flag.
                if (!actionBarVisible) {
                    styleView.setVisibility(View.VISIBLE);
                    ((StoryActivity)getActivity()).getSupportActionBar().show();
                    actionBarVisible = !actionBarVisible;
                }
            }

            @Override
            public void onScrolledDown(int originalY, int scrolledY) {
                // Scrolling down hides both bars once and records that they are hidden.
                if (actionBarVisible) {
                    styleView.setVisibility(View.GONE);
                    ((StoryActivity)getActivity()).getSupportActionBar().hide();
                    actionBarVisible = !actionBarVisible;
                }
            }
        });
    }

    /**
     * A stored rating of 0 means the story was never rated here, and only then is Done offered. A
     * rated story shows its old stars with just Dismiss.
     */
    private void showRatingDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        View rateView = LayoutInflater.from(getActivity()).inflate(R.layout.item_stars, null);
        final RatingBar ratingBar = (RatingBar) rateView.findViewById(R.id.ratingBar);
        int oldRating = getRating(story.id);
        ratingBar.setRating(oldRating);

        dialog.setTitle(R.string.rate_story).setView(rateView);

        if (oldRating == 0) {
            dialog.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //check for internet
                    if (NetworkUtils.isConnected(getActivity())) {
                        // Checks connectivity, then stores the local rating before sending. The
                        // stored value is truncated: 3.5 stars is saved as 3 but posted as "3.5".
                        saveRating(story.id, (int) ratingBar.getRating());

                        HashMap<String, String> params = new HashMap<>();
                        params.put("action", "post_rate");
                        params.put("cache", "0");
                        params.put("ratings", ratingBar.getRating() + "");
                        params.put("key", getActivity().getPackageName() + "-Katha-" + storyId);
                        apiRequest.post("post_rate", params);
                    } else
                        Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
                }
            });
        }

        dialog.setNegativeButton(R.string.dismiss, null).create().show();
    }

    private void openComments() {
        // Passes the loaded story's id, not the argument storyId, to the comments screen.
        CommentsFragment commentsFragment = new CommentsFragment();

        Bundle args = new Bundle();
        args.putString("id", story.id);
        commentsFragment.setArguments(args);
        ((StoryActivity) getActivity()).showFragmentWithBackStack(commentsFragment, "Comments", true);
    }

    /**
     * Reads "rate-" plus the id. Returns 0 when the story was never rated.
     */
    int getRating(String id) {
        return prefs.getInt("rate-" + id, 0);
    }

    /**
     * Does nothing while the description is empty. Otherwise it wraps the description in a page
     * with black or white colors for the theme and scales images to full width.
     */
    public void prepareHtml() {
        Log.i("Desc", "prepareHtml called");
        if (!story.description.isEmpty()) {
            String htmlStory = "<html>" +
                    "<head>" +
                    "<style type = text/css>" +
                    "img { width:100%; height:auto !important;}" +
                    "body{background-color:#" + (darkMode ? "000000" : "FFFFFF") + ";color:#" + (darkMode ? "FFFFFF" : "000000") + ";}" +
                    "</style>" +
                    "</head>" +
                    "<body>" + story.description + "</body>" +
                    "</html>";
            themeImage.setImageResource(darkMode ? R.drawable.lightoff : R.drawable.lighton);
            // Loading with a null base URL starts the WebView client callbacks, which show the
            // progress bar and then hide it.
            webView.loadDataWithBaseURL(null, htmlStory, "text/html", "UTF-8", null);
            Logger.trackScreen("/story/" + story.title);
        }
    }

    public void saveFontSize(int fontSize) {
        // commit writes the value before returning.
        prefs.edit().putInt("FONT", fontSize).commit();
    }

    @Override
    public void onError(int error, String message) {
        // Checks for null because a reply can arrive after the fragment is detached from its
        // activity.
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    void saveRating(String id, int rating) {
        prefs.edit().putInt("rate-" + id, rating).commit();
    }

    @Override
    public void onSuccess(String json, String action) {
        // Branches on the action string passed to apiRequest.post. Replies for any other action
        // are ignored.
        if (action.equals("post_rate")) {
            Toast.makeText(getActivity(), "Rated successfully", Toast.LENGTH_SHORT).show();
        } else if (action.equals("get_kathas")) {
            try {
                rawJson = json;
                JSONObject kathaFromServer = new JSONObject(json);
                String serverStoryId = kathaFromServer.optString("id");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Stamps the current local time as read_date, for example "2020-01-31 14:05:09".
                kathaFromServer.put("read_date", formatter.format(Calendar.getInstance().getTime()));

                // For an existing row, the in-memory bookmark flag is written over the fetched
                // data, which keeps the local bookmark. The views are not rebound, so the cached
                // copy stays on screen.
                if (storyDatabase.exists("story", "id", serverStoryId)) {
                    kathaFromServer.put("bookmark", story.bookmarked ? "1" : "0");
                    storyDatabase.updateByColumn("story", "id", serverStoryId, kathaFromServer);
                } else {
                    //update top of story

                    kathaFromServer.put("bookmark", 0);
                    storyDatabase.insert("story", kathaFromServer);
                    story = new Story(kathaFromServer);
                    bindViewsWithData();
                    prepareHtml();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onError(0, "Data error");
            }
        }
    }

    public void saveDarkMode(boolean dark) {
        prefs.edit().putBoolean("MODE", dark).commit();
    }

    public boolean isDarkMode() {
        // Key "MODE". Defaults to the light theme.
        return prefs.getBoolean("MODE", false);
    }

    public int getFontSize() {
        // Key "FONT". Defaults to size 20.
        return prefs.getInt("FONT", 20);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This fragment receives both success and error callbacks for every request.
        apiRequest = new ApiClient(getActivity(), this);

        storyDatabase = new StoryDatabase(getActivity());
        progressBar = getView().findViewById(R.id.progressBar);
        // With no arguments the method returns here, before preferences, the WebView and the
        // controls are set up.
        try {
            storyId = getArguments().getString("id");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        webView = (WebView) getView().findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);

        // Consuming long clicks blocks the WebView's long-press handling on the story text.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);

        webView.setWebChromeClient(new WebChromeClient());
        // Shows the progress bar from page start until page finish.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Applies the saved size before any content loads.
        webView.getSettings().setDefaultFontSize(getFontSize());
        webView.setKeepScreenOn(true);
        ((StoryActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((StoryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((StoryActivity)getActivity()).getSupportActionBar().setTitle(storyTitle);

        progressBar.setVisibility(View.VISIBLE);

        // Must run before fillStoryFromSQLite, because prepareHtml uses themeImage and darkMode,
        // which are set here.
        setUpControls();

        callPostViewApi();

        callShowKathaApi();

        // Runs after the requests are sent, so a cached copy can show while the server reply is
        // pending.
        fillStoryFromSQLite();
    }

    @Override
    public void onClick(View v) {
        // The comment button and comment row both open comments. The rate row opens the rating
        // dialog.
        switch (v.getId()) {
            case R.id.btn_comments:
            case R.id.ll_comment:
                openComments();
                break;
            case R.id.ll_rate:
                showRatingDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_description, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Logger.log("StoryDescriptionFragment, item id = " + item.getItemId());
        if (item.getItemId() == bookmarkMenuId) {
            Logger.log("StoryDescriptionFragment, tap save");
            Logger.trackEvent("Story", "Tap", "Save");
            handled = true;
            // An empty description means no story has loaded yet, so there is nothing to bookmark.
            if (story.description.isEmpty()) {
                //wait for website response
                Toast.makeText(getActivity(), R.string.loading_data, Toast.LENGTH_SHORT).show();
            } else {
                if (story.bookmarked) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.remove_story)
                            .setMessage(R.string.sure_to_remove)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Clears the bookmark column only after the user confirms,
                                    // then redraws the icon.
                                    storyDatabase.updateValue("story", "id", new String[]{storyId}, "bookmark", "0");
                                    Toast.makeText(getActivity(), R.string.removed_from_database, Toast.LENGTH_SHORT).show();
                                    story.bookmarked = false;
                                    getActivity().invalidateOptionsMenu();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create().show();

                } else {
                    // A false return shows "Story already saved". Either way the story is marked
                    // bookmarked and the icon redrawn.
                    boolean bookmarked = storyDatabase.updateValue("story", "id", new String[]{storyId}, "bookmark", "1");
                    Toast.makeText(getActivity(), bookmarked ? getString(R.string.saved_to_database) : "Story already saved", Toast.LENGTH_LONG).show();
                    story.bookmarked = true;
                    getActivity().invalidateOptionsMenu();
                }
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Shows the action bar again if scrolling had hidden it, so the next screen does not start
        // without one.
        if (!actionBarVisible) {
            ((StoryActivity)getActivity()).getSupportActionBar().show();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the overflow item on this screen.
        menu.findItem(R.id.action_overflow).setVisible(false);

        Drawable icon = getResources().getDrawable(R.drawable.ic_bookmark_white_24dp);
        // Tints the icon yellow-green when bookmarked and white otherwise.
        icon.setColorFilter(story.bookmarked ? Color.parseColor("#F4FF81") : Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);

        menu.add(Menu.NONE, bookmarkMenuId, Menu.NONE, "bookmark").setIcon(icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public void onResume() {
        // Restores the story's title when coming back, for example from comments. Skipped while
        // only the placeholder is loaded.
        if (!story.title.isEmpty()) {
            ((StoryActivity)getActivity()).getSupportActionBar().setTitle(story.title);
        }
        super.onResume();
    }
}
