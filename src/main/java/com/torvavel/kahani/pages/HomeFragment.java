/*
 * Shows a home screen as a RecyclerView of mixed sections built from a "config" API response. On
 * startup, any response cached under "homedata" is parsed into sections and shown at once; a fresh
 * "config" request is then posted if the device is online. onSuccess caches the new response and
 * replaces the sections only when it parses to at least one item. The adapter maps each section's
 * type string to a view type and a holder, and binds it. Taps on stories, categories and buttons
 * put arguments in a Bundle and pass a new fragment to the hosting StoryActivity's showFragment.
 */
package com.torvavel.kahani.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.torvavel.kahani.MessageCallback;
import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.data.network.ApiClient;
import com.torvavel.kahani.data.network.ApiListener;
import com.torvavel.kahani.data.network.NetworkUtils;
import com.torvavel.kahani.model.HomeItem;
import com.torvavel.kahani.model.Story;
import com.torvavel.kahani.other.Logger;
import com.torvavel.kahani.other.WrappingGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the results of apiClient's posts through onSuccess and onError, because the client is
 * built with this fragment as its listener.
 */
public class HomeFragment extends Fragment implements ApiListener {
    /**
     * The adapter reads this list directly in getItemCount, getItemViewType and onBindViewHolder,
     * so every change to it must be followed by a notify call on the adapter.
     */
    List<HomeItem> sections;
    ApiClient apiClient;
    /**
     * Holds the last raw "config" response under the key "homedata", so the home screen can be
     * filled before the network answers.
     */
    PrefsManager cache;
    /**
     * bindContainer queries this once per story row to decide whether to show the bookmark icon.
     */
    StoryDatabase favorites;
    StoryListAdapter adapter;
    RecyclerView recyclerView;
    LinearLayout statusLayout;
    TextView statusText;
    /**
     * Set in onAttach only when the host is a StoryActivity; it receives the raw home JSON after a
     * cached load and after each successful refresh.
     */
    MessageCallback messageCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up later in onActivityCreated through getView(), which relies on
        // this layout having been returned here.
        return inflater.inflate(R.layout.fragment_storylistnew, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before the adapter, because the adapter holds no copy and reads this list
        // directly.
        sections = new ArrayList<HomeItem>();

        apiClient = new ApiClient(getActivity(), this);
        cache = new PrefsManager(getActivity());
        favorites = new StoryDatabase(getActivity());

        setHasOptionsMenu(true);

        // Cached sections are loaded first so the list has content offline, or while the request
        // is still in flight.
        if(cache.hasKey("homedata")){
            String data = cache.getString("homedata");
            sections.addAll(HomeItem.parseHome(data));
            // This relies on onAttach having already set messageCallback, which the fragment
            // lifecycle does before onActivityCreated.
            messageCallback.onMessage(data);
        }

        recyclerView = (RecyclerView) getView().findViewById(R.id.rv_stories);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new StoryListAdapter();
        recyclerView.setAdapter(adapter);

        ((StoryActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((StoryActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "config");

        statusLayout = (LinearLayout) getView().findViewById(R.id.ll_status);
        statusText = (TextView) getView().findViewById(R.id.tv_status);
        // The status panel shows only when there are no sections. With three cached sections it
        // stays hidden, and the loading or offline text set below is not seen.
        statusLayout.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        // Offline, no request is sent at all. The list keeps only the cached sections until the
        // user picks refresh from the menu.
        if(NetworkUtils.isConnected(getActivity())) {
            apiClient.post("config", params);
            statusText.setText(getString(R.string.loading_data));
        } else {
            statusText.setText(getString(R.string.no_internet));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves messageCallback unset.
        if (context instanceof StoryActivity) messageCallback = (MessageCallback) context;
    }

    /**
     * Holds a titled section whose story rows bindContainer rebuilds from scratch on every bind.
     */
    class StoriesHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        LinearLayout storiesLayout;
        View viewAllButton;

        public StoriesHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            this(layoutInflater.inflate(R.layout.row_stories_container, parent, false));
        }

        public StoriesHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_story_title);
            storiesLayout = (LinearLayout) itemView.findViewById(R.id.lv_story);
            viewAllButton = itemView.findViewById(R.id.view_all);
        }
    }

    class DefaultHolder extends RecyclerView.ViewHolder {
        public DefaultHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            this(layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        public DefaultHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the single featured story bound from a "storyofday" section.
     */
    class RandomStoryHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView viewsView;
        TextView commentsView;
        ImageView saveIcon;
        TextView dateView;

        public RandomStoryHolder (LayoutInflater layoutInflater, ViewGroup parent) {
            this(layoutInflater.inflate(R.layout.row_random, parent, false));
        }

        public RandomStoryHolder(View itemView) {
            super(itemView);
            saveIcon = (ImageView) itemView.findViewById(R.id.iv_save);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            viewsView = (TextView) itemView.findViewById(R.id.tv_views);
            commentsView = (TextView) itemView.findViewById(R.id.tv_comments);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * Holds "button" sections. getItemViewType maps unknown section types to 0, so those sections
     * also use this holder.
     */
    class RecentButtonHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public RecentButtonHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            this(layoutInflater.inflate(R.layout.row_recent_button, parent, false));
        }

        public RecentButtonHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Shows an ad image inside a WebView. clickArea, not the WebView, receives the tap that opens
     * the ad link.
     */
    class AdHolder extends RecyclerView.ViewHolder {
        WebView webView;
        View clickArea;
        public AdHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            this(layoutInflater.inflate(R.layout.row_ads, parent, false));
        }

        public AdHolder(View itemView) {
            super(itemView);
            webView = (WebView) itemView.findViewById(R.id.webView);
            clickArea = itemView.findViewById(R.id.view);
        }
    }

    /**
     * Shows a "categories" section as a grid, filled by bindMenu.
     */
    class MenuHolder extends RecyclerView.ViewHolder {
        WrappingGridView menuGrid;

        public MenuHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            this(layoutInflater.inflate(R.layout.row_menu, parent, false));
        }

        public MenuHolder(View itemView) {
            super(itemView);
            menuGrid = (WrappingGridView) itemView.findViewById(R.id.gv_menu);
        }
    }

    /**
     * Represents item of menu
     */
    class CategoryItem {
        public String title, imageUrl, categoryId;

        /**
         * optString returns an empty string for a missing key, so a missing "img" gives an empty
         * imageUrl, which getView checks before loading.
         */
        public CategoryItem(JSONObject object){
            this.categoryId = object.optString("id");
            this.title = object.optString("name");
            this.imageUrl = object.optString("img");
        }
    }

    class StoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        List<String> sectionTypes;

        public StoryListAdapter(){
            // The position in this list is the view type: "button" is 0, "storyofday" 1,
            // "categories" 2, "list" 3, "ads" 4. Reordering it must be matched in the
            // onCreateViewHolder switch.
            sectionTypes = Arrays.asList(new String[] {"button", "storyofday", "categories", "list", "ads"});
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public int getItemViewType(int position) {
            HomeItem item = sections.get(position);
            // Any unlisted type falls back to 0. For example, a section of type "banner" gets view
            // type 0 and is drawn as a button row.
            if(sectionTypes.contains(item.type)) return sectionTypes.indexOf(item.type);
            else return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch(viewType){
                case 0 :
                    holder = new RecentButtonHolder(layoutInflater, parent);
                    break;
                case 1 :
                    holder = new RandomStoryHolder(layoutInflater, parent);
                    break;
                case 2 :
                    holder = new MenuHolder(layoutInflater, parent);
                    break;
                case 3 :
                    holder = new StoriesHolder(layoutInflater, parent);
                    break;
                case 4 :
                    holder = new AdHolder(layoutInflater, parent);
                    break;
                default :
                    holder = new DefaultHolder(layoutInflater, parent);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            // The item is final so the click listeners created below can capture it.
            final HomeItem item = sections.get(position);

            // Binding is chosen by the holder's class rather than by the view type number, so each
            // branch must match the holder that onCreateViewHolder built for that type.
            if(v instanceof RandomStoryHolder){
                final RandomStoryHolder holder = (RandomStoryHolder) v;
                try{
                    // Section values must be a JSON object here. Any exception while building or
                    // binding the story is printed, and the row's views are not updated.
                    final Story story = new Story((JSONObject) item.values);
                    holder.titleView.setText(story.title);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // "SOD" is passed only as the tracking label for this tap.
                            openStory(story, "SOD");
                        }
                    });

                    holder.dateView.setText(Logger.formatDate(story.publishedDate));
                    holder.viewsView.setText(Logger.formatCount(story.viewsCount));
                    holder.commentsView.setText(Logger.formatCount(story.commentsCount));
                    // The bookmark flag comes from the story JSON itself, whereas list rows in
                    // bindContainer ask the favorites database instead.
                    holder.saveIcon.setVisibility(story.bookmarked ? View.VISIBLE : View.GONE);

                } catch (Exception e){
                    e.printStackTrace();
                }
            } else if(v instanceof MenuHolder) {
                MenuHolder holder = (MenuHolder) v;
                bindMenu(holder, item);
            } else if(v instanceof StoriesHolder) {
                StoriesHolder holder = (StoriesHolder) v;
                bindContainer(holder, item);
            } else if(v instanceof AdHolder) {
                AdHolder holder = (AdHolder) v;
                // Wraps the image URL from item.data in a small HTML page with no body margin and
                // the image at full height, and loads it with no base URL.
                holder.webView.loadDataWithBaseURL(null, "<style>body{margin:0;}</style><center><img src='" + item.data + "' height='100%'/></center>", "text/html", "utf-8", null);
                // The row height is the section's height plus 16; a height of 100 gives a 116 row.
                Logger.setHeight(holder.itemView, item.height + 16);

                holder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                        Logger.trackEvent("Ads", "Click", item.title);
                    }
                });
            } else if(v instanceof RecentButtonHolder) {
                final RecentButtonHolder holder = (RecentButtonHolder) v;
                holder.textView.setText(item.title);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connectivity is checked at tap time, so an offline tap only shows a
                        // toast and opens nothing.
                        if (NetworkUtils.isConnected(getActivity())) {
                            CategoryListFragment fragment = new CategoryListFragment();
                            Bundle bundle = new Bundle();
                            // The category and filter come from query parameters of the section
                            // URL. For "...?category=5&filter=new", "5" and "new" are both put; a
                            // parameter that is missing is simply not added.
                            String catId = Uri.parse(item.url).getQueryParameter("category");
                            if (catId != null) bundle.putString("category", catId);

                            String filter = Uri.parse(item.url).getQueryParameter("filter");
                            if (filter != null) bundle.putString("filter", filter);

                            bundle.putString("title", item.title);
                            fragment.setArguments(bundle);

                            ((StoryActivity) getActivity()).showFragment(fragment, item.title);
                            Logger.trackEvent("Button", "Click", item.title);
                        } else {
                            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onSuccess(String response, String request) {
        // Only responses to the "config" request are handled; any other request name is ignored.
        if(request.equals("config")) {
            // The cache is overwritten before parsing, so even a response that parses to nothing
            // replaces the stored home data.
            cache.putString("homedata", response);

            List<HomeItem> items = HomeItem.parseHome(response);
            // An empty parse leaves the current sections on screen, for example those loaded from
            // the cache.
            if (items.size() > 0) {
                sections.clear();
                sections.addAll(items);
                adapter.notifyDataSetChanged();
            }

            // With sections present, the status panel is hidden. With none, it stays visible and
            // shows the no-data text.
            if (adapter.getItemCount() > 0)
                statusLayout.setVisibility(View.GONE);
            else
                statusText.setText(R.string.no_data);

            messageCallback.onMessage(response);
        }
    }

    /**
     * Turns each element of the section's JSON array into a CategoryItem and gives the grid an
     * ArrayAdapter that inflates and binds each cell. Any exception, for example values that are
     * not a JSONArray, is printed and the grid's adapter is left as it was.
     */
    private void bindMenu(MenuHolder holder, HomeItem section){
        try{
            JSONArray values = (JSONArray) section.values;
            List<CategoryItem> items = new ArrayList<>();
            for (int i = 0; i < values.length(); i++){
                items.add(new CategoryItem(values.optJSONObject(i)));
            }

            holder.menuGrid.setAdapter(new ArrayAdapter<CategoryItem>(getActivity(), R.layout.row_menu_item, items){
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    // A recycled convertView is reused, so every field bound below must be set
                    // each time to overwrite the previous cell's data.
                    if(v == null){
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        v = inflater.inflate(R.layout.row_menu_item, null);
                    }

                    // An empty image URL skips Picasso, so a recycled cell keeps whatever
                    // thumbnail it showed before.
                    if(!getItem(position).imageUrl.isEmpty()){
                        Picasso.with(getActivity()).load(getItem(position).imageUrl).into((ImageView) v.findViewById(R.id.iv_thumbnail));
                    }

                    ((TextView) v.findViewById(R.id.tv_title)).setText(getItem(position).title);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CategoryListFragment fragment = new CategoryListFragment();
                            Bundle bundle = new Bundle();
                            // The category id and title travel to CategoryListFragment as its
                            // arguments.
                            bundle.putString("category", getItem(position).categoryId);
                            bundle.putString("title", getItem(position).title);
                            fragment.setArguments(bundle);
                            ((StoryActivity) getActivity()).showFragment(fragment, getItem(position).title);
                        }
                    });

                    return v;
                }
            });
        } catch (Exception e){ e.printStackTrace(); }
    }

    private void bindContainer(StoriesHolder holder, HomeItem section){
        try{
            final String title = section.title;
            holder.titleView.setText(title);

            final String color = section.color;
            // An empty colour restores the default background. A string that Color.parseColor rejects
            // throws, and the catch below then skips the rest of this section, including its
            // stories.
            if(!color.isEmpty()) holder.titleView.setBackgroundColor(Color.parseColor(color));
            else holder.titleView.setBackground(null);

            final String url = section.url;
            // Holders are recycled, so the title's click listener is cleared explicitly when there
            // is no URL; otherwise a previous section's listener would still fire.
            if (url.isEmpty()){
                holder.viewAllButton.setVisibility(View.GONE);
                holder.titleView.setOnClickListener(null);
            } else {
                holder.viewAllButton.setVisibility(View.VISIBLE);
                holder.titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CategoryListFragment fragment = new CategoryListFragment();
                        Bundle bundle = new Bundle();
                        // Only the filter query parameter is passed, and it is null when the URL
                        // lacks one.
                        bundle.putString("filter", Uri.parse(url).getQueryParameter("filter"));
                        bundle.putString("title", title);
                        fragment.setArguments(bundle);
                        ((StoryActivity) getActivity()).showFragment(fragment, title);
                    }
                });
            }

            List<Story> items = Story.parseList((JSONArray) section.values);
            // Rows are removed before adding, because a recycled holder still contains the
            // previous section's story views.
            holder.storiesLayout.removeAllViews();
            Logger.log("size = " + items.size());

            for(int i = 0; i < items.size(); i++){
                final Story story = items.get(i);
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.row_story, null);
                ((TextView) v.findViewById(R.id.tv_title)).setText(story.title);
                ((TextView) v.findViewById(R.id.tv_date)).setText(Logger.formatDate(story.publishedDate));
                ((TextView) v.findViewById(R.id.tv_views)).setText(Logger.formatCount(story.viewsCount));
                ((TextView) v.findViewById(R.id.tv_comments)).setText(Logger.formatCount(story.commentsCount));
                // Each row queries the database by story id for its bookmark state.
                v.findViewById(R.id.iv_save).setVisibility(favorites.isBookmarked("story", "id", story.id) ? View.VISIBLE : View.GONE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The section title becomes the tracking label for the opened story.
                        openStory(story, title);
                    }
                });

                holder.storiesLayout.addView(v);
            }

        } catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Failures of any request only show the message in a toast and log it; the sections on screen
     * are unchanged.
     */
    @Override
    public void onError(int statuscode, String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        Logger.log("StroyList, message = " + message);
    }

    /**
     * Refresh always shows a toast, but a request is posted only when the device is online.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_refresh :
                Logger.trackEvent("Main", "Menu", "Refresh");
                Toast.makeText(getActivity(), "ताजा हो रहा है..", Toast.LENGTH_SHORT).show();
                if(NetworkUtils.isConnected(getActivity())){
                    HashMap<String, String> params = new HashMap<>();
                    params.put("action", "config");
                    // This request differs from the startup one only by this extra parameter. Its
                    // result still arrives in onSuccess under the name "config".
                    params.put("cache", "0");
                    apiClient.post("config", params);
                }
                break;
        }

        // The superclass result is returned even after handling refresh.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the story by id in StoryDescriptionFragment, titled with the story title, and tracks
     * the tap with the caller's label.
     */
    private void openStory(Story story, String title){
        Bundle bundle = new Bundle();
        bundle.putString("id", story.id);

        Fragment fragment = new StoryDescriptionFragment();
        fragment.setArguments(bundle);
        ((StoryActivity) getActivity()).showFragment(fragment, story.title);

        Logger.trackEvent("Story", title, story.title);
    }
}
