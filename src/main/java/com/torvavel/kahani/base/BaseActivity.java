/*
 * Shared activity base that adds a toolbar setup call, an ad loader, short toasts and a common
 * options menu inflated from R.menu.main_menu.
 */
package com.torvavel.kahani.base;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.network.NetworkUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseActivity extends AppCompatActivity {

    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * When NetworkUtils reports no connection, the banner is hidden instead of an ad being
     * requested, so an offline screen shows no empty ad slot.
     */
    public void loadAds(AdView mAdView) {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean result = false;

        int id = item.getItemId();
        // The toolbar's up button closes this activity; every other item goes to the superclass,
        // whose result is returned.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {

            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
