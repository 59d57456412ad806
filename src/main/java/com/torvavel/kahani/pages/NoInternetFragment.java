/*
 * Offline screen that shows stories already stored on the device in two tabs and offers a retry.
 * onActivityCreated queries the local story table twice, for all stories and for bookmarked ones,
 * both ordered by latest read date, and keeps the arrays in storiesByTab under keys 0 and 1. The
 * nested pager adapter turns each tab position into a SavedStoriesFragment, passing that
 * position's array as JSON text and the position as its type. Retry switches to HomeFragment only
 * when NetworkUtils reports a connection; otherwise the tap does nothing.
 */
package com.torvavel.kahani.pages;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.data.network.NetworkUtils;
import com.torvavel.kahani.other.Logger;

import java.util.HashMap;

import org.json.JSONArray;

public class NoInternetFragment extends Fragment{

	/**
	 * Keyed by tab position so getItem can look up the array by pos; it is filled before the
	 * adapter is attached.
	 */
	HashMap<Integer, JSONArray> storiesByTab;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		storiesByTab = new HashMap<>();
		
		getView().findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(NetworkUtils.isConnected(getActivity()))
					((StoryActivity)getActivity()).showFragment(new HomeFragment(), "सच्ची कहानी");
				

			}
		});
		
		StoryDatabase storyDatabase = new StoryDatabase(getActivity());
		JSONArray recentArray = storyDatabase.rawQuery("SELECT * FROM story ORDER BY read_date DESC");
		storiesByTab.put(0, recentArray);
		
		JSONArray bookmarkedarray = storyDatabase.rawQuery("SELECT * FROM story WHERE bookmark = 1 ORDER BY read_date DESC");
		storiesByTab.put(1, bookmarkedarray);

	
		Logger.log("NointernetFragment, recentArray = "+recentArray.length()+", bookmarkedarray = "+ bookmarkedarray.length());
		ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
    	mViewPager.setAdapter(new SectionsPagerAdapter() );
    	
    	TabLayout tabLayout = (TabLayout)getView().findViewById(R.id.tab_items);
    	tabLayout.setupWithViewPager(mViewPager);
    
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nointernet, container, false);
	}
	
	
	/**
	 * Uses the child fragment manager so the tab pages belong to this fragment; the two titles fix
	 * the tab count, matching keys 0 and 1.
	 */
	class SectionsPagerAdapter extends FragmentStatePagerAdapter{
    	
    	String[] titles = {"RECENT STORIES", "BOOKMARKED"};
    	public SectionsPagerAdapter() {
			super(getChildFragmentManager());
			
		}

		@Override
		public int getCount() { return titles.length;  }
		
		@Override
		public Fragment getItem(int pos) {
			 SavedStoriesFragment fragment = new SavedStoriesFragment();
			 
			 Bundle bundle = new Bundle();
			 bundle.putString("data", storiesByTab.get(pos).toString());
			 // The position doubles as the list type: 0 lists recent reads, 1 lists bookmarks.
			 bundle.putInt("type", pos);
			 fragment.setArguments(bundle);
		
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) { return titles[position]; }
	}	
}
