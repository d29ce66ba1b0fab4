/*
 * Collects a title, description and tags for a video upload and shows a thumbnail of the chosen
 * file. Once the host activity is created, a background task builds a mini thumbnail from the
 * activity's file path. Back on the UI thread, it puts that thumbnail into the image view at the
 * size ImageSizes gives, and onStop cancels the task if it is still running. Pressing Done on the
 * tags field calls the activity's sendVideo. validateForm returns one of the status constants, and
 * putIntentExtras copies the form, file path and authkey into an intent; both need onCreateView to
 * have run first.
 */
package fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.R;
import com.peldatra.UploadVideoActivity;

import library.AuxClass;
import library.ImageSizes;

public class UploadVideoFragment extends Fragment {
    protected static final String TAG = "UploadVideoFragment";    
    /**
     * Result codes of validateForm; STATUS_OK is returned only when title, sid and authkey are all
     * non-empty.
     */
    public static final int STATUS_OK = 1;
    public static final int INVALID_TITLE = 2;
    public static final int INVALID_SID = 3;
    public static final int INVALID_AUTHKEY = 4;

    private EditText editTitle, editDescription, editTags;
	/**
	 * Written on the background thread in doInBackground and read in onPostExecute on the UI
	 * thread.
	 */
	public Bitmap	thumb;
    private ImageView videoImage;
    private LoadMainImage loadMainImage;

	private UploadVideoActivity activity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The fragment must be hosted by UploadVideoActivity, otherwise this cast throws
		// ClassCastException.
		activity = (UploadVideoActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
		View myFragmentView = inflater.inflate(R.layout.fragment_upload_video, container, false);
		
		videoImage = 	(ImageView) myFragmentView.findViewById(R.id.video_image);
		editTitle = 	(EditText) 	myFragmentView.findViewById(R.id.editTitle);
		editDescription = (EditText) myFragmentView.findViewById(R.id.editDescription);
		editTags = (EditText) myFragmentView.findViewById(R.id.editTags);
		// Done on the keyboard submits through the activity and returns true to consume the
		// action; any other action returns false so default handling still runs.
		editTags.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
			    	activity.sendVideo();
			        return true;
			    }
			    return false;
			}        	
		});
		return myFragmentView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh task is created each time because an AsyncTask instance can be executed only
		// once.
		loadMainImage = new LoadMainImage();
		loadMainImage.execute((Void) null); 
	}
    
    @Override
    public void onStop() {
		super.onStop();
    	try {    	
	        // Only unfinished tasks are cancelled; a cancelled AsyncTask skips onPostExecute, so
	        // the image view is not touched after the fragment stops.
	        if  (loadMainImage != null && loadMainImage.getStatus()!=AsyncTask.Status.FINISHED){
	        	loadMainImage.cancel(true);
	    	    loadMainImage = null;
	  	    }
    	}catch (Exception e) {
            
        }
    }    
	/**
	 * Checks run in a fixed order and the first failure wins, e.g. an empty title yields
	 * INVALID_TITLE even when sid is also missing; description and tags may be empty.
	 */
	public int validateForm(){
		if (editTitle.getText().toString().equals("")) return INVALID_TITLE;

		String SID = AuxClass.getStringPreference("sid", "", activity);
		if (SID.equals("")) return INVALID_SID;
		
		String AUTH = AuxClass.getStringPreference("authkey", "", activity);
    	if (AUTH.equals("")) return INVALID_AUTHKEY;
    
		return STATUS_OK;
	}
	
	/**
	 * The extras keys filePath, title, description, tags and authkey are what the receiver of this
	 * intent has to read.
	 */
	public void putIntentExtras(Intent intent){
		String title = editTitle.getText().toString();
		String description = editDescription.getText().toString();
		String tags = editTags.getText().toString();
		
		intent.putExtra("filePath", activity.getFilePath());
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("tags", tags);
		intent.putExtra("authkey", AuxClass.getStringPreference("authkey", "", activity));
	}
	private class LoadMainImage extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... p) {
			// Runs off the UI thread; createVideoThumbnail gives null when no frame can be taken,
			// leaving thumb null.
			thumb = ThumbnailUtils.createVideoThumbnail(activity.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skips the update when no thumbnail was made or the view no longer exists.
			if (thumb!=null && videoImage != null){
				videoImage.setImageBitmap(thumb);		
				// The layout size is forced, and CENTER_CROP fills that box and cuts off whatever
				// overflows it.
				videoImage.getLayoutParams().width = ImageSizes.getTextListImageWidth(activity);
				videoImage.getLayoutParams().height = ImageSizes.getTextListImageHeight(activity);			
				videoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);	
				videoImage.setAdjustViewBounds(true);
		    }
					    
	    }
	}	
}
