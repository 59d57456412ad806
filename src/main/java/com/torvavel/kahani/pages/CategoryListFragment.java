/*
 * Shows a paged list of stories for one category or filter, fetched from the server ten at a time.
 * onActivityCreated loads bookmarked rows from the local database into a map keyed by id, builds
 * the adapter and list listeners, and posts the first "get_kathas" request. onSuccess appends each
 * page, advances offset, and uses the page size to decide whether the load-more listener may post
 * again with the new start value. onViewCreated must run before onActivityCreated, because the
 * status views it finds are used there and in the callbacks.
 */
package com.torvavel.kahani.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.data.network.ApiClient;
import com.torvavel.kahani.data.network.ApiListener;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.loadmore.LoadMoreListView;
import com.torvavel.kahani.model.Story;
import com.torvavel.kahani.other.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListFragment extends Fragment implements ApiListener {

    /**
     * Set by onSuccess when the last page was full; while false, reaching the end of the list only
     * shows a toast instead of requesting again.
     */
    boolean hasMore = false;
    /**
     * Count of stories received so far, sent as the "start" parameter of the next request; stays 0
     * until the first page arrives.
     */
    int offset = 0;
    /**
     * Both are replaced from the fragment arguments, where either comes back null if its key was
     * not set.
     */
    String category = "0", filter = "0";

    LoadMoreListView listView;
    HashMap<String, String> requestParams;
    BaseAdapter storyAdapter;
    List<Story> stories = new ArrayList<>();
    ProgressBar progressBar;
    TextView statusText;
    ApiClient loader;
    LinearLayout emptyLayout;
    PrefsManager prefs;
    StoryDatabase database;
    /**
     * Bookmarked rows from the database keyed by story id, handed to the parser so loaded stories
     * can be matched against them.
     */
    HashMap<String, JSONObject> bookmarkedStories;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = new PrefsManager(getActivity());
        database = new StoryDatabase(getActivity());

        bookmarkedStories = new HashMap<>();
        // Reads every row of the story table whose bookmark column is "1"; if two rows share an
        // id, the later one wins in the map.
        JSONArray bookmarkList = database.queryByColumn("story", "bookmark", "1");
        if(bookmarkList.length()>0){
            for(int i = 0; i< bookmarkList.length(); i++){
                bookmarkedStories.put(bookmarkList.optJSONObject(i).optString("id"), bookmarkList.optJSONObject(i));
            }
        }
        Logger.log("CategoryListFragment, bbookmarkedmapsize = " + bookmarkedStories.size()+" bookmarkList size = "+bookmarkList.length());

        Bundle bundle = getArguments();
        // getArguments must be non-null here; a missing key yields null rather than the "0"
        // default.
        filter = bundle.getString("filter");
        category = bundle.getString("category");

        loader = new ApiClient(getActivity(), this);

        // The adapter wraps the same stories list that onSuccess appends to, so
        // notifyDataSetChanged is enough to show new pages.
        storyAdapter = new ArrayAdapter<Story>(getActivity(), R.layout.row_storylist, stories) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows are recycled, so every field below is set on each call, including both
                // visibility states, and a reused row never keeps stale values.
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_storylist, null);

                Story story = stories.get(position);
                ((TextView) convertView.findViewById(R.id.tv_title)).setText(story.title);

                TextView dateText = (TextView) convertView.findViewById(R.id.tv_date);
                ((TextView) convertView.findViewById(R.id.tv_views)).setText(Logger.formatCount(story.viewsCount));
                ((TextView) convertView.findViewById(R.id.tv_comments)).setText(Logger.formatCount(story.commentsCount));
                dateText.setText(Logger.formatDate(story.publishedDate));

                ImageView ivNew = (ImageView) convertView.findViewById(R.id.iv_new);
                // The new badge appears only for a recent story that is not bookmarked.
                if (Logger.isNew(story.publishedDate) && !story.bookmarked)
                    ivNew.setVisibility(View.VISIBLE);
                else
                    ivNew.setVisibility(View.GONE);

                //if story is bookmarked, show save icon
                convertView.findViewById(R.id.iv_save).setVisibility(story.bookmarked ? View.VISIBLE : View.GONE);

                return convertView;
            }
        };

        listView = (LoadMoreListView) getView().findViewById(R.id.lv_storyylist);
        listView.setAdapter(storyAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the loaded stories are ignored so they never index out of range.
                if (position < stories.size()) {
                    Story story = stories.get(position);
                    // Marks the tapped story bookmarked in memory; when this list is shown again,
                    // onResume's refresh hides its new badge and shows the save icon.
                    story.bookmarked = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("id", story.id);
                    Fragment fragment = new StoryDescriptionFragment();
                    fragment.setArguments(bundle);
                    // Opens the detail fragment on the back stack so back returns to this list; a
                    // failed cast or transaction is only printed, and tracking still runs.
                    try {
                        ((StoryActivity) getActivity()).showFragmentWithBackStack(fragment, story.title, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Logger.trackEvent("Story", "View", story.title);
                }
            }
        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    // The shared parameter map keeps action, limit, category and filter from the
                    // first request; only start moves forward.
                    requestParams.put("start", "" + offset);
                    loader.post("category", requestParams);
                } else
                    showToast(getString(R.string.no_data));
            }
        });

        ((StoryActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((StoryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestParams = new HashMap<>();
        requestParams.put("action", "get_kathas");
        requestParams.put("start", "" + offset);
        // Page size of 10, matched by the greater-than-9 test in onSuccess.
        requestParams.put("limit", "10");

        // Category is left out when absent, while filter is put as is, even when null.
        if (category != null)
            requestParams.put("category", category);

        requestParams.put("filter", filter);

        loader.post("category", requestParams);

        // Runs right after posting, so with no stories yet the status layout is shown until
        // onSuccess hides it.
        emptyLayout.setVisibility(storyAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categorylist, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the overflow item while this list is displayed.
        menu.findItem(R.id.action_overflow).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * refresh the story list to reflect the bookmarking
     */
    @Override
    public void onResume() {
        super.onResume();
        storyAdapter.notifyDataSetChanged();
    }

    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusText = (TextView) view.findViewById(R.id.tv_status);
        progressBar = (ProgressBar) view.findViewById(R.id.prgbar);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_status);
    }

    @Override
    public void onSuccess(String response, String method) {
        try {
            // Parses the response as a JSON array; if that fails the exception is printed and
            // nothing below runs, including finishLoading.
            List<Story> list = Story.parseListCached(new JSONArray(response), bookmarkedStories);
            // A full page of ten means more may follow; for example, pages of 10 then 4 give
            // hasMore true, then false, with offset ending at 14.
            hasMore = list.size() > 9;
            stories.addAll(list);
            storyAdapter.notifyDataSetChanged();

            // Only a non-empty first page hides the status layout; an empty first page or any
            // later page sets the no-data text instead.
            if (offset == 0 && storyAdapter.getCount() > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                statusText.setText(R.string.no_data);

            offset += list.size();
            listView.finishLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(int status, String msg) {
        try {
            // Status 201 shows the server message as a toast; any other status puts the error text
            // in the status view. finishLoading is not called on this path.
            if (status == 201)
                showToast(msg);
            else
                statusText.setText(R.string.error_loading_data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
