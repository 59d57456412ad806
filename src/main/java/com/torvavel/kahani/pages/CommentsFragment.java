/*
 * Shows the comment thread for one story and lets the user add to it. onActivityCreated reads the
 * story id from the arguments, builds a shared params map for the paged "get_comments" request and
 * sends the first page. ApiClient reports back through onSuccess or onError with the tag
 * "comments" or "post_comment". Paging state lives in loadedCount and hasMore, which the list's
 * load-more callback uses to ask for the next offset. Posting needs a saved user name, and the
 * send button asks for one first when it is empty.
 */
package com.torvavel.kahani.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.network.ApiClient;
import com.torvavel.kahani.data.network.ApiListener;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.data.local.StoryRegistry;
import com.torvavel.kahani.loadmore.LoadMoreListView;
import com.torvavel.kahani.model.UserMessage;
import com.torvavel.kahani.other.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFragment extends Fragment implements ApiListener{
	ImageView emptyImage;
	EditText commentInput;
	/**
	 * Request parameters for fetching comments, reused for every page; only the "start" entry
	 * changes when more are loaded.
	 */
	HashMap<String, String> params;
	ApiClient requestSender;
	LoadMoreListView listView;
	BaseAdapter commentAdapter;
	/**
	 * Number of comments received from the server so far, sent as the "start" offset of the next
	 * page; after pages of 10 and 10 the next request asks from 20. Locally posted comments are
	 * not counted.
	 */
	int loadedCount = 0;
	LinearLayout statusLayout;
	ProgressBar progressBar;
	TextView statusText;
	String storyId;
	List<UserMessage> comments = new ArrayList<>();
	String userName;
	/**
	 * Starts true and is recomputed from each page; once it is false, load-more shows a toast
	 * instead of requesting.
	 */
	boolean hasMore = true;
	  
	/**
	 * Called from onActivityCreated after userName is read from preferences, so the click handler
	 * sees the stored name.
	 */
	private void setupViews(){
		commentInput = (EditText)getView().findViewById(R.id.ed_comment);
		emptyImage = (ImageView)getView().findViewById(R.id.image); 
		getView().findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String content = commentInput.getText().toString();

				// Empty input is rejected with a toast; with no saved name the name dialog runs
				// first and posts afterwards.
				if(!content.isEmpty()){
					if(!userName.isEmpty()){
						postComment(content);
					}
					
					else
						promptForName();
						
				}
				
				
				else
					showToast("Comment must not be empty");
				
				
				}
		});
	}
	
	/**
	 * A non-empty entry is saved under "username" and the text in the comment box is posted; an
	 * empty entry reopens the dialog, and Cancel closes it without posting.
	 */
	private void promptForName(){
		final EditText input = new EditText(getActivity());
    	AlertDialog dialog = new AlertDialog.Builder(getActivity())
    					.setTitle("Enter your name")
    					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
    					 public void onClick(DialogInterface dialog, int whichButton) { 
    						 userName = input.getText().toString();
    						 if(!userName.isEmpty()){
    							 PrefsManager manager = new PrefsManager(getActivity());
     							 manager.putString("username", userName);
     							 postComment(commentInput.getText().toString());
     						}

    						 else   
    							 promptForName();
    						 
    					   }
    					}).setNegativeButton("Cancel", null).setView(input).create();
    	
    	dialog.show();
	}
	
	 /**
	  * Builds its own params map so the shared paging params stay untouched; the key uses the same
	  * package name + "-Katha-" + story id form as the fetch request.
	  */
	 private void postComment(String comment){
		 HashMap<String, String> params = new HashMap<String, String>();
		 params.put("action", "post_comment");
		 params.put("key", getActivity().getPackageName()+"-Katha-"+storyId);
		 params.put("name", userName);
		 params.put("message", comment);
		 params.put("cache", "0");
		 
		 // The "post_comment" tag comes back as the request argument of onSuccess, which routes
		 // the reply by it.
		 requestSender.post("post_comment", params);
	 }
	 
	private void fetchComments(){
		requestSender.post("comments", params);
	}
	@Override
	public void onError(int code, String msg) {
		
		// Other codes replace the status text with a load error; exceptions from the view calls
		// are caught and printed.
		try {
			// code 201 carries a message meant for the user
			if(code!=201)
				statusText.setText(R.string.error_loading_data);
			
			else showToast(msg);
			
			} 
		catch (Exception e) { e.printStackTrace();}
	}
	
	protected void showToast(String message){  Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show(); } 
	@Override
	public void onSuccess(String response, String request) {
    
	
		try {
		if(request.equals("comments")){
		
		// The "comments" reply is parsed as a JSON array; a parse failure jumps to the catch, so
		// the count and list stay unchanged.
		List<UserMessage> list = UserMessage.parseList(new JSONArray(response)); 
		
		// a full page of 10 means more comments may follow
		hasMore = list.size()>9;
		
		// The offset advances by what actually arrived, so a page of 4 after a page of 10 moves
		// start from 10 to 14.
		loadedCount+=list.size();
		comments.addAll(list);
		
		listView.finishLoading();
		commentAdapter.notifyDataSetChanged();
	 	}
		
	
	 else if(request.equals("post_comment")){ 
		 JSONObject reply = new JSONObject(response); 
		 Logger.log("CommentsFragment, response = "+response);
		 
		 // Replies without status_code are ignored; HTTP_OK puts the new comment at the top,
		 // clears the input and toasts the server message, while any other code shows that message
		 // in a dialog.
		 if(reply.has("status_code")){
			
			 if(reply.optInt("status_code") == StoryRegistry.HTTP_OK){
				 // The new row is built locally from userName and the input box text rather than
				 // from the reply.
				 comments.add(0, new UserMessage(userName, commentInput.getText().toString()));
				 commentAdapter.notifyDataSetChanged();
				

				commentInput.setText("");
				showToast(reply.optString("message"));
				
			}
			
			else {
				 new AlertDialog.Builder(getActivity())
						.setMessage(reply.optString("message"))
						.setNeutralButton("OK", null)
						.create().show();
				}
		 }
		
	   }
	} 
		catch (Exception e) { e.printStackTrace(); } 
	
		// Runs after both kinds of reply, even after a caught exception: an empty adapter shows
		// the no-comment text and image and hides the spinner, otherwise the whole status area is
		// hidden.
		if(commentAdapter.getCount()==0){
			statusText.setText(R.string.no_comment);
			emptyImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			return;
			
		}
		
		
		else  statusLayout.setVisibility(View.GONE); 
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	 super.onActivityCreated(savedInstanceState);
	 
	 storyId = getArguments().getString("id");

	 requestSender = new ApiClient(getActivity(), this);
	 PrefsManager manager = new PrefsManager(getActivity());
	 userName = manager.getString("username");
	
	 // Backed by the same comments list the fragment fills, so notifyDataSetChanged after add or
	 // addAll is enough to refresh the rows.
	 commentAdapter  = new  ArrayAdapter<UserMessage>(getActivity(),  R.layout.row_comments, comments){
		
		 @Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when given one and inflates row_comments only when view is
			// null.
			if(view==null)
				view =  LayoutInflater.from(getActivity()).inflate(R.layout.row_comments, null);
			
			UserMessage message = comments.get(position);
			
	       ((TextView)view.findViewById(R.id.name)).setText(message.name);
	       ((TextView)view.findViewById(R.id.comments)).setText(message.message);
	       ((TextView)view.findViewById(R.id.date)).setText(Logger.formatDate(message.created));
			
	    	return view;
		}
	 };
	
	
	listView = (LoadMoreListView)getView().findViewById(R.id.lv_storyylist);
	listView.setAdapter(commentAdapter);
	
	
		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				
				// Requests the next page from the current offset while hasMore is set; otherwise
				// shows the no-data toast.
				if(hasMore){
					params.put("start", ""+loadedCount);
					 fetchComments();
				}
				else
					showToast(getString(R.string.no_data));
				
			}
		});
		
    	
	    ((StoryActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
	    ((StoryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Built before the first fetch; limit 10 matches the full-page test in onSuccess.
		params = new HashMap<String, String>();
		params.put("action", "get_comments");
		params.put("start", ""+loadedCount);
		params.put("limit", "10");
		params.put("cache", "0");
		params.put("key", getActivity().getPackageName()+"-Katha-"+storyId);
		setupViews();
		
		fetchComments();
	}
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Needed for onPrepareOptionsMenu to be called, where the overflow item is hidden on this
		 // screen.
		 setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_comments, container, false);
	}
	
	 @Override
	public void onPrepareOptionsMenu(Menu menu) {
		 menu.findItem(R.id.action_overflow).setVisible(false);
		
		 super.onPrepareOptionsMenu(menu); 
	} 
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {	
		super.onViewCreated(view, savedInstanceState);
		// Status views are found here, before onActivityCreated sends the first request whose
		// reply updates them.
		statusText = (TextView)view.findViewById(R.id.tv_status);
		progressBar = (ProgressBar)view.findViewById(R.id.prgbar);
		statusLayout = (LinearLayout)view.findViewById(R.id.ll_status);
		
	}
	
}
