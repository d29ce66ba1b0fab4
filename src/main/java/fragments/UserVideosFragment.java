/*
 * Lists the user's uploaded videos and shows an upload in progress as an extra row at the top.
 * setupList starts LoadListItems only for an empty list with a connection, and listLoaded shows
 * the no-videos view when the adapter is empty. The activity drives the upload row:
 * showUploadingVideo inserts a UserVideoItem built from the upload intent. updateUploading,
 * finishUploading, errorUploading and resumeUpload then change its percent or jobStatus and
 * refresh the adapter. isShowingUploading blocks a second row while one upload is active.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peldatra.R;
import com.peldatra.UserVideosActivity;

import items.UserVideoItem;

import library.InternetConnection;

public class UserVideosFragment extends MyListFragment {
    protected static final String TAG = "UserVideosFragment"; 
	
	private UserVideosActivity activity = null;
	private View novideosView;
	public boolean isShowingUploading = false;
	public UserVideoItem uploadingItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		activity = (UserVideosActivity) getActivity();	
		
		setSection("UploadedVideosActivity");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_user_videos, container, false);
		novideosView = rootView.findViewById(R.id.no_videos);
		return rootView;
	}	
	
	@Override
	protected int getRowResourceLayout() {
		return R.layout.row_user_video;
	}	
	
	@Override
	public void onListItemClick(ListView lView, View view, int position, long id) {
		// Tapping a failed upload asks the activity to resume it; any other row opens the intent
		// the item builds, if it builds one.
		UserVideoItem item = (UserVideoItem)lView.getItemAtPosition(adapter!=null ? adapter.getPositionWithOffset(position) : position);

		if (item.jobStatus == UserVideoItem.UPLOAD_FAILED){
			activity.resumeUpload();
		}else{
			Intent intent = item.generateIntent(activity); 
			if (intent != null) startActivity(intent); 	
		}
    	
	}

	@Override
	public void setupList() {

		// Loads only when nothing is held yet, so existing items are reused; with no connection
		// nothing is loaded and the list stays as it was.
		if (list==null || list.size()==0){
	    	internet = InternetConnection.getInstance().checkIC(activity);
	    	if (internet){
	    		loadListItems = new LoadListItems().execute((Void) null);
	    	}
		}		
	}
	
	@Override
	protected void listLoaded(){
		// The count includes the upload row, so inserting it hides the no-videos view.
		if (adapter.getCount() == 0){
			novideosView.setVisibility(View.VISIBLE);
		}else{
			novideosView.setVisibility(View.GONE);
		}
	}	
	
	public void showUploadingVideo(Intent intent){
		// Ignores a null intent and refuses a second row while one upload is already shown.
		if (!isShowingUploading && intent != null){
			isShowingUploading = true;
			uploadingItem = new UserVideoItem(intent); 
			
			// Inserted at index 0 so the upload appears first.
			adapter.insert(uploadingItem, 0);
	    	adapter.notifyDataSetChanged();		
			listLoaded();
		}
	}
	public void finishUploading(){
    	// Each of these updaters does nothing until showUploadingVideo has created the row.
    	if (uploadingItem != null){
	    	// Clearing the flag lets a later upload add a new row, while this row stays as
	    	// TRANSCODING.
	    	isShowingUploading = false;
    		uploadingItem.jobStatus = UserVideoItem.TRANSCODING;	    	
	    	adapter.notifyDataSetChanged();
    	}
	}
	
	public void errorUploading(String message){
    	if (uploadingItem != null){
	    	isShowingUploading = false;
	    	uploadingItem.jobStatus = UserVideoItem.UPLOAD_FAILED;
	    	// The error message replaces the row's header text.
	    	uploadingItem.header = message;
	    	adapter.notifyDataSetChanged();
    	}
	}
	
	public void resumeUpload(){
    	if (uploadingItem != null){
	    	// Setting the flag again keeps showUploadingVideo from adding a duplicate row during
	    	// the resumed upload.
	    	isShowingUploading = true;
	    	uploadingItem.jobStatus = UserVideoItem.UPLOADING;
	    	adapter.notifyDataSetChanged();
    	}
	}	
	public void updateUploading(int progress){
    	if (uploadingItem != null){
	    	// Progress is stored as given, without any range check.
	    	uploadingItem.upoloadingPercent = progress;
	    	adapter.notifyDataSetChanged();
    	}
	}	
	
}
