/*
 * Hosts the app's pages as fragments in one content frame and handles the toolbar menu, ads and
 * exit. onCreate picks a home or offline page by connectivity, lets a deep link replace it, and
 * starts banner and interstitial ad loading. onMessage applies a server config: it stores whether
 * the app is active and, if not, switches to a second view with optional top and bottom ads.
 * onListPage, set in showFragmentWithBackStack, decides what finish does. On a list page two back
 * presses exit, possibly after an interstitial; on other pages finish returns to the home page and
 * may show one.
 */
package com.torvavel.kahani.pages;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.torvavel.kahani.MessageCallback;
import com.torvavel.kahani.R;
import com.torvavel.kahani.base.BaseActivity;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.data.network.NetworkUtils;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.data.local.StoryRegistry;
import com.torvavel.kahani.other.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

public class StoryActivity extends BaseActivity implements MessageCallback{

    /**
     * Reloaded after each close unless the activity is exiting, so a later show can find a ready
     * ad.
     */
    InterstitialAd interstitialAd;
    PrefsManager preferences;
    StoryDatabase database;
    LinearLayout offlineBanner;
    ViewSwitcher viewSwitcher;
    /**
     * Gates interstitials in finish; updated and persisted by onMessage.
     */
    boolean appActive = true;
    /**
     * Counts returns to the home page from other pages; starts at 1 so the first return may
     * already show an ad.
     */
    int adCounter = 1;
    /**
     * True for two seconds after the first back press on a list page.
     */
    boolean backPressed = false;
    /**
     * Set just before showing an exit interstitial so that closing it ends the activity.
     */
    boolean exitAfterAd = false;
    /**
     * True while the home or offline page is shown.
     */
    boolean onListPage = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        preferences = new PrefsManager(getApplicationContext());
        database = new StoryDatabase(getApplicationContext());


        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        // Child 0 is the normal content; onMessage switches to child 1 when the app is inactive.
        viewSwitcher.setDisplayedChild(0);


        offlineBanner = (LinearLayout) findViewById(R.id.ll_offline);
        // Offline: the no-internet page with the banner hidden. Online: the home page plus the
        // saved-stories banner.
        if (!NetworkUtils.isConnected(this)) {
            showFragment(new NoInternetFragment(), "Offline");
            offlineBanner.setVisibility(View.GONE);
        } else {
            offlineBanner.setVisibility(View.VISIBLE);
            showFragment(new HomeFragment(), getString(R.string.app_name_hi));
            setupOfflineBanner();
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_id_interestial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // super.finish bypasses the overridden finish, so the double-back logic does not
                // run again after the ad.
                if (exitAfterAd)
                    StoryActivity.super.finish();
                else
                    requestInterstitial();
            }
        });

        // Starting value is the one the last onMessage stored under "isActive", until onMessage
        // replaces it; it gates both interstitial shows in finish().
        appActive = preferences.getBoolean("isActive");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        loadAds(mAdView);
        requestInterstitial();
        // Runs after the start fragment is shown, so a link's fragment replaces it.
        handleIntentLink();
    }

    private void handleIntentLink() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            Bundle bundle = new Bundle();
            // Parameters are checked in order. An id opens that story; otherwise category, then
            // filter, opens a list, and a link with none opens home. A link carrying both category
            // and filter passes only category.
            String storyId = uri.getQueryParameter("id");
            String category = uri.getQueryParameter("category");
            String filter = uri.getQueryParameter("filter");
            if (storyId != null) {
                bundle.putString("id", storyId);
                Fragment storyFragment = new StoryDescriptionFragment();
                storyFragment.setArguments(bundle);
                // None of these go on the back stack, so back from a linked page reaches finish,
                // which returns home.
                showFragment(storyFragment, getString(R.string.app_name_hi));
            } else {
                Fragment fragment;
                if (category != null) {
                    bundle.putString("category", category);
                    fragment = new CategoryListFragment();
                    fragment.setArguments(bundle);
                } else if (filter != null) {
                    bundle.putString("filter", filter);
                    fragment = new CategoryListFragment();
                    fragment.setArguments(bundle);
                } else
                    fragment = new HomeFragment();

                showFragment(fragment, getString(R.string.app_name_hi));
            }
        }
    }

    private void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Called only from onCreate's connected branch, yet it checks connectivity again and styles
     * the banner to match.
     */
    private void setupOfflineBanner() {

        final TextView tvInfo = (TextView) findViewById(R.id.tv_info);
        final ImageView ivInfo = (ImageView) findViewById(R.id.iv_info);

        // Offline: the banner is shown with the eye icon. Online: it turns green with the save
        // icon and is hidden again after 20000 ms (20 seconds).
        if (!NetworkUtils.isConnected(this)) {
            offlineBanner.setVisibility(View.VISIBLE);
            tvInfo.setText("\u092c\u091a\u093e\u092f\u093e \u0915\u0939\u093e\u0928\u093f\u092f\u094b\u0902 \u092a\u0922\u093f\u090f\u0964");
            ivInfo.setImageResource(R.drawable.ic_visibility_black_24dp);
        } else {
            offlineBanner.setBackgroundColor(getResources().getColor(R.color.h_green_600));
            tvInfo.setText("\u0915\u0943\u092a\u092f\u093e \u0911\u092b\u093c\u0932\u093e\u0907\u0928 \u092a\u0922\u093c\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f \u0915\u0939\u093e\u0928\u0940 \u0915\u094b \u092c\u091a\u093e\u092f\u0947\u0964");
            ivInfo.setImageResource(R.drawable.ic_save_white_24dp);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    offlineBanner.setVisibility(View.GONE);
                }
            }, 20000);
        }

        offlineBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saved stories open without a back stack entry, so onListPage becomes false and
                // back returns home through finish.
                showFragment(createSavedStoriesFragment(), getString(R.string.saved_stories));
            }
        });
    }

    private Fragment createSavedStoriesFragment() {

        SavedStoriesFragment fragment = new SavedStoriesFragment();
        Bundle bundle = new Bundle();
        // Passes every story row, most recently read first, serialized as a string argument.
        bundle.putString("data", database.rawQuery("SELECT * FROM story ORDER BY read_date DESC").toString());
        bundle.putInt("type", 0);
        bundle.putBoolean("hasback", true);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void showDisclaimer()
    {
        showAlert("This app is rated high maturity, as the content is user generated." +
                        "Please report if you find any unsuitable content and we will make sure to remove it from the app.",
                "Disclaimer");
    }

    /**
     * Replaces the page without adding a back stack entry.
     */
    public void showFragment(Fragment fragment, String title) {
        showFragmentWithBackStack(fragment, title, false);
    }

    /**
     * Replaces the content frame. With hasBack the transaction is added under "myList", so back
     * pops to the previous fragment rather than calling finish.
     */
    public void showFragmentWithBackStack(Fragment fragment, String title, boolean hasBack) {

        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            if (hasBack)
                transaction.addToBackStack("myList");
            transaction.commit();

            // Only home and the offline page count as list pages; any other fragment makes finish
            // navigate home.
            onListPage = (fragment instanceof HomeFragment || fragment instanceof NoInternetFragment);

            //title additions
            if (fragment instanceof HomeFragment && !NetworkUtils.isConnected(this))
                title = title + " (Offline)";

            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onMessage(String msg) {
        TextView tv_title, tv_desc;
        WebView wv_desc = (WebView) findViewById(R.id.wv_ifsuspended);

        try {
            JSONObject jsonObject = new JSONObject(msg);
            // The app counts as active only when app_active equals STATE_ACTIVE; a missing key is
            // read as 0 and compared the same way.
            appActive = jsonObject.optInt("app_active") == StoryRegistry.STATE_ACTIVE;
            //store app active parameter in preferences
            preferences.putBoolean("isActive", appActive);

            Logger.log("StoryActivity, OnCOnfigloaded active = " + appActive);

            if (!appActive) {

                viewSwitcher.setDisplayedChild(1);

                JSONObject topad = jsonObject.optJSONObject("top_ad");
                // The top ad is optional: it is shown only if the object is present and its own
                // active flag matches.
                boolean showTopAd = topad != null && topad.optInt("active") == StoryRegistry.STATE_ACTIVE;

                if (showTopAd) {

                    LinearLayout top_layout = (LinearLayout) findViewById(R.id.ll_main_suspended);
                    top_layout.setVisibility(View.VISIBLE);
                    ImageView iv_suspended_image = (ImageView) findViewById(R.id.iv_suspended_image);
                    tv_title = (TextView) findViewById(R.id.tv_susepended_title);
                    tv_desc = (TextView) findViewById(R.id.tv_susepended_desc);
                    String imgurl = topad.optString("image");
                    // Picasso is called only for a non-empty image URL; the title and description
                    // are set regardless.
                    if (!imgurl.isEmpty())
                        Picasso.with(getApplicationContext()).load(imgurl).into(iv_suspended_image);

                    tv_title.setText(topad.optString("title"));
                    tv_desc.setText(topad.optString("description"));

                    top_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.openUrl(getApplicationContext(), topad.optString("url"));
                        }
                    });

                }

                JSONObject bottomad = jsonObject.optJSONObject("bottom_ad");
                boolean showBottomAd = bottomad.optInt("active") == StoryRegistry.STATE_ACTIVE;

                if(showBottomAd) {
                    String bottomUrl = bottomad.optString("url");
                    String bottomImage = bottomad.optString("image");
                    // The bottom ad's image value is inserted as raw HTML inside the page with
                    // zero body margin.
                    String suspendedText = "<html><style>body{margin:0px;}</style>" + bottomImage + "</html>";
                    Logger.log("StoryActivity, suspendedText = " + suspendedText);
                    wv_desc.loadDataWithBaseURL(null, suspendedText, "text/html", "utf-8", null);
                    wv_desc.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_UP opens the bottom url and consumes the event; other
                            // touch actions pass through.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bottomUrl)));
                                return true;
                            }
                            return false;
                        }
                    });
                }
            } else {
                // An active config restores the normal content view.
                viewSwitcher.setDisplayedChild(0);
            }
        } catch (Exception e) {
            // Any parse or view error is printed, and whatever was applied before it stays in
            // place.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Logger.trackEvent("Main", "Menu", "Back");
                // onBackPressed pops a back-stack entry if there is one, and otherwise calls the
                // overridden finish.
                onBackPressed();
                return true;

            case R.id.action_saved:
                Logger.trackEvent("Main", "Menu", "Saved");
                showFragment(createSavedStoriesFragment(), getString(R.string.saved_stories));
                // Saved and settings break instead of returning, so they fall through to the
                // superclass call and its result.
                break;

            case R.id.action_aboutus:
                Logger.trackEvent("Main", "Menu", "About Us");
                showContactDialog();
                return true;

            case R.id.action_disclaimer:
                Logger.trackEvent("Main", "Menu", "Disclaimer");
                showDisclaimer();
                return true;

            case R.id.action_rate:
                Logger.trackEvent("Main", "Menu", "Rate");
                try {
                    // Tries the store app's URI first and falls back to the web page when no
                    // activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return true;

            case R.id.action_more:
                Logger.trackEvent("Main", "Menu", "More");
                try {
                    // Same store-then-web fallback for the publisher search.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio")));
                }
                return true;

            case R.id.action_setting:
                Logger.trackEvent("Main", "Menu", "Setting");
                showFragment(new SettingsFragment(), getString(R.string.setting));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showAlert(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button has no listener, so it only dismisses the dialog.
        builder.setMessage(msg)
                .setTitle(title)
                .setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showContactDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // The contactus layout becomes the dialog body.
        View dialogView = inflater.inflate(R.layout.contactus, null);

        dialogBuilder.setTitle("Contact Us");
        dialogBuilder.setView(dialogView)
                .setPositiveButton("OK", null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }

    @Override
    public void finish() {

        // For example, the first back sets backPressed and shows a toast. A second back within
        // 2000 ms shows a loaded interstitial if the app is active, ending the activity when it
        // closes, or else finishes at once. After 2 seconds the flag resets.
        if (onListPage) {
            // on a list page: press back twice to exit, showing an interstitial first if one is ready
            if (backPressed) {
                if (interstitialAd.isLoaded() && appActive) {
                    exitAfterAd = true;
                    interstitialAd.show();
                }else
                    super.finish();
            } else {
                backPressed = true;
                Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressed = false;
                    }
                }, 2000);
            }
        } else {
            // on any other page: go back to the list page
            if (NetworkUtils.isConnected(getApplicationContext()))
                showFragment(new HomeFragment(), getString(R.string.app_name_hi));
            else
                showFragment(new NoInternetFragment(), "Offline");


            // adCounter starts at 1, so the first return makes it 2 and shows a loaded ad,
            // resetting to 0. The next return reaches only 1 and skips, so ads appear at most
            // every other return. If no ad is loaded, the count keeps growing and the next return
            // tries again.
            adCounter++;
            if (adCounter > 1) {
                if (interstitialAd.isLoaded() && appActive) {
                    interstitialAd.show();
                    adCounter = 0;
                }
            }
        }

    }
}
