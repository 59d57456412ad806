/*
 * A ListView that asks for more rows when the user scrolls to the end. init adds a footer with a
 * progress bar and makes the view its own scroll listener. Any listener set by outside code is
 * stored and forwarded instead of replacing that hook. onScroll shows the spinner, sets loading
 * and calls OnLoadMoreListener.onLoadMore. No further loads start until the caller calls
 * finishLoading, which clears the flag and hides the spinner.
 */
package com.torvavel.kahani.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torvavel.kahani.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    private LayoutInflater inflater;
    private RelativeLayout footer;
    private ProgressBar progressBar;

    private OnLoadMoreListener loadMoreListener;
    /**
     * Holds the caller's scroll listener, because the real listener slot on the superclass is
     * taken by this view in init.
     */
    private OnScrollListener userScrollListener;

    /**
     * Blocks repeat onLoadMore calls while a load is running; only finishLoading sets it back to
     * false.
     */
    private boolean loading = false;
    /**
     * Last state from onScrollStateChanged, so onScroll can skip loads that were not caused by
     * user scrolling.
     */
    private int scrollState;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = (RelativeLayout) inflater.inflate(R.layout.load_more_footer, this, false);
        progressBar = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);

        // Because the footer is part of the list, totalItemCount in onScroll counts it. With ten
        // adapter rows, totalItemCount is eleven.
        addFooterView(footer);

        super.setOnScrollListener(this);
    }

    /**
     * Public, so a caller can also start a load directly; this path neither sets loading nor shows
     * the spinner.
     */
    public void loadMore() {
        Log.d("LoadMoreListView", "onLoadMore");
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    /**
     * Must be called after every finished load. Otherwise loading stays true and scrolling never
     * requests another page.
     */
    public void finishLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Selects position 1 each time the view is attached to a window.
        setSelection(1);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrollListener != null) {
            // The caller's listener is called first, with the same arguments, on every scroll
            // event.
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        if (loadMoreListener != null) {
            // everything fits on screen, nothing more to load
            if (visibleItemCount == totalItemCount){
                // With every row visible, including the footer, the spinner is hidden and no load
                // is started.
                progressBar.setVisibility(View.GONE);
                return;
            }

            // True once the last row is on screen. Example: first visible 10, 5 visible, 15 total
            // gives 15 >= 15, so a load can start.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount ;

            // only load while the user is actually scrolling
            if(!loading && loadMore
                    && scrollState!=SCROLL_STATE_IDLE){
                    progressBar.setVisibility(View.VISIBLE);
                loading = true;
                loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored before forwarding so the next onScroll can read the current state.
        this.scrollState = scrollState;
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);

        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }


    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Stores the listener instead of passing it to the superclass, so this view keeps getting
        // scroll callbacks and forwards them.
        this.userScrollListener = l;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
