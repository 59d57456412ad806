/*
 * Lists stored stories passed in as a JSON array string and lets the user open or remove them.
 * onActivityCreated reads the "data", "type" and optional "hasback" arguments, parses the array
 * into stories and attaches a StoryAdapter that binds each story's title, read date and bookmark
 * icon. Tapping a row opens a StoryDescriptionFragment for that story id. Tapping the icon asks
 * for confirmation, then either deletes the row from the story table (type 0) or clears its
 * bookmark flag (other types), and removes it from the shown list in both cases.
 */
package com.torvavel.kahani.pages;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.model.Story;
import com.torvavel.kahani.other.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SavedStoriesFragment extends Fragment{

	List<Story> stories;
	StoryAdapter adapter;
	TextView emptyView;
	// 0 = recently read stories, otherwise bookmarked stories
	int listType; 
	/**
	 * Read from the optional "hasback" argument and used for the action bar's up arrow; false when
	 * absent, as in NoInternetFragment's pages.
	 */
	boolean hasBack = false;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		stories = new ArrayList<>();
		RecyclerView recyclerView =(RecyclerView)getView().findViewById(R.id.rv);
	    emptyView = (TextView)getView().findViewById(R.id.tv_nodata);

		// A missing argument or bad JSON is caught and printed, leaving stories empty; the adapter
		// is still attached below.
		try{
		 String data = getArguments().getString("data");
		 
		 listType = getArguments().getInt("type");
		 hasBack = getArguments().getBoolean("hasback", false);
	
		 JSONArray jsonArray = new JSONArray(data);
		 
		 stories.addAll(Story.parseList(jsonArray));
		 
		 if(stories.size()==0)
			 emptyView.setVisibility(View.VISIBLE); 
		 
		}
		
		catch(Exception ex){ ex.printStackTrace(); }
	
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		adapter = new StoryAdapter();
		recyclerView.setAdapter(adapter);
	
		((StoryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(hasBack);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page_simplerecyclerview, container, false);
	}

	
	 /**
	  * Passes only the story id; the title is used for the shown fragment and logged as a view
	  * event.
	  */
	 private void openStory(Story story){
		  Bundle bundle = new Bundle();
		  bundle.putString("id", story.id);
		  Fragment fragment = new StoryDescriptionFragment();
		  fragment.setArguments(bundle);
		  
		  ((StoryActivity)getActivity()).showFragment(fragment, story.title);
		  Logger.trackEvent("Story", "View", story.title);
	 } 
	
	class StoryAdapter extends RecyclerView.Adapter{
		
		
		@Override
		public int getItemCount() {
		  return stories.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new StoryViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.row_savedstory, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			StoryViewHolder holder =  (StoryViewHolder) viewHolder;
			final Story story = stories.get(position);
		    // Both lists show the icon, tinted orange while bookmarked and white otherwise.
		    	holder.iconView.setVisibility(View.VISIBLE);
		 	// mutate() gives this row its own drawable state so the color filter does not tint
		 	// other uses of the same resource.
		 	Drawable drawable = getResources().getDrawable(R.drawable.ic_bookmark_white_24dp).mutate();
		    drawable.setColorFilter(story.bookmarked?Color.parseColor("#E64A19") : Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		    holder.iconView.setImageDrawable(drawable);
			
			holder.titleView.setText(story.title);
			holder.dateView.setText(Logger.formatDate(story.readDate));
			// A new listener on each bind captures the story at that position, so a recycled row
			// opens the story it now shows.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				openStory(story);
				
			  }
			});
			
		}
	}
	
	
	
	/**
	 * Handles icon taps only; row taps are set in onBindViewHolder.
	 */
	class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView titleView, dateView;
		ImageView iconView;
		
		public StoryViewHolder(View itemView) {
			super(itemView);
			
			titleView= (TextView)itemView.findViewById(R.id.tv_title);
			dateView =(TextView)itemView.findViewById(R.id.tv_date);
			iconView = (ImageView)itemView.findViewById(R.id.iv_icon);
			
			iconView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time and reused in the dialog callback to find and
			// remove the story.
			final int position = getAdapterPosition();
			final StoryDatabase database = new StoryDatabase(getActivity());
			
			final AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		   
			if(listType == 0)
				builder.setMessage("Would you like to remove the story ?");
			
			else
				builder.setMessage("Would you like to remove from bookmark ? "); 
			
    			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int which) {
					
					  Story story = stories.get(position);
					  
					  // The recent list deletes the database row; the bookmark list keeps it, sets
					  // bookmark to 0 and clears the in-memory flag.
					  if(listType == 0)
					         database.deleteByColumn("story", "id", story.id);
					  
					  else{ 
						  story.bookmarked = false;
						  database.updateValue("story", "id", new String[]{story.id}, "bookmark", "0");
					  }
					  
						if(stories.size()>0){
    						// Detects whether this removal empties the list, as when size is 1
    						// before removal, and shows the empty message.
    						if((stories.size()-1) == 0){
    							emptyView.setVisibility(View.VISIBLE);
    						    emptyView.setText("No "+(listType == 0? " Visited data available." : " bookmarked "));
    						}
    						 
    						
    						stories.remove(position);
    						adapter.notifyDataSetChanged();
    					
					  }
					 Toast.makeText(getActivity(), "Removed from "+(listType == 0? "Recent Story List" : "Bookmarked list"), Toast.LENGTH_SHORT).show();  
				}
			  })
    			   .setNegativeButton("CANCEL", null).create().show();
			
			
		}
		
	}
}
