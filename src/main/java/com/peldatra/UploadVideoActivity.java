/*
 * Lets the user describe a video file on a single-page form and hands it to ServiceUploadFile for
 * upload. The file path comes from a "filePath" extra or is resolved from a shared EXTRA_STREAM
 * URI. The upload action runs sendVideo, which checks connectivity and login; if the user is not
 * logged in, login is attempted and onBTLCompleted continues with sendVideo2 on success.
 * sendVideo2 validates the form and, when the auth key is rejected, runs RefreshAuthKey, which
 * retries sendVideo2 after its background step. Leaving asks for confirmation, except after a
 * successful submit.
 */
package com.peldatra;

import adapters.SinglePagerAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import fragments.UploadVideoFragment;

import library.AuxVideoClass;
import library.BTL;
import library.InternetConnection;
import library.LoadInfo;
import library.LoginObject;
import library.UserFunctions;

public class UploadVideoActivity extends MyBaseActivity implements BTL.ConnectionReturn {
    protected static final String TAG = "UploadVideoActivity";

    protected LoginObject loginObject = new LoginObject();
    protected BTL loginListener;
    protected BTL.ConnectionReturn connectionReturn;
    private SinglePagerAdapter mSectionsPagerAdapter;
    private UserFunctions userFunction;
    private ViewPager mViewPager;
    private String filePath;
    /**
     * Counts auth-key refreshes: from 0 the rejections go 0→1→2→3, and at 3 the counter returns to
     * 0 with an error toast, so at most three refreshes happen per round.
     */
    public int attemp;
    private RefreshAuthKey refreshAuthKey;
    private LoadInfo loadInfo;

    protected void onCreate(Bundle savedInstanceState) {
        allowInterstitialAd(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setToolBar(true);

        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        // Without the extra, the path is resolved from the stream URI of a share intent.
        if (filePath == null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            filePath = AuxVideoClass.getPath(this, uri);
        }
        // Create the adapter that will return the upload fragment.
        mSectionsPagerAdapter = new SinglePagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        setLocale();
        // Runs after setLocale, as LoadInfo is built from whichlang.
        setLoadInfo();
        loginListener = new BTL();
        loginListener.setListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume; sendVideo's login attempt relies on it, so onResume must have
        // run first.
        userFunction = new UserFunctions(whichlang, this);

        userFunction.showAlerts(false);

    }

    @Override
    protected String getToolBarTitle() {
        return getResources().getString(R.string.action_upload_video);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // A refresh still pending when the screen stops is cancelled so it cannot retry the
            // upload afterwards; exceptions here are ignored.
            if (refreshAuthKey != null && refreshAuthKey.getStatus() != AsyncTask.Status.FINISHED) {
                refreshAuthKey.cancel(true);
                refreshAuthKey = null;
            }
        } catch (Exception e) {
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem itemUpload = menu.findItem(R.id.action_upload_video);
        itemUpload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_upload_video:
                sendVideo();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendVideo() {
        // When offline nothing happens and no message is shown.
        if (InternetConnection.getInstance().checkIC(this)) {

            if (loginObject.checkIsOnLine(whichlang, true, this) == LoginObject.IS_LOGGED)
                sendVideo2();
            else {
                userFunction.tryLogin(loginListener, getClass().getSimpleName());
            }
        }
    }

    public void sendVideo2() {
        // The page fragment is found by a tag built from the pager's id and the adapter's item id
        // for position 0; if it is absent, ret stays 0 and is then compared with the status
        // constants.
        UploadVideoFragment fragment = (UploadVideoFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":"
                + mSectionsPagerAdapter.getItemId(0));
        int ret = 0;
        if (fragment != null && (ret = fragment.validateForm()) == UploadVideoFragment.STATUS_OK) {
            Intent intent = new Intent(this, ServiceUploadFile.class);
            fragment.putIntentExtras(intent);
            startService(intent);

            // Closes the soft keyboard before leaving, when a focused view has a window.
            View focusView = getCurrentFocus();
            if (focusView != null) {
                IBinder windowToken = focusView.getWindowToken();
                if (windowToken != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(windowToken, 0);
                }
            }

            // Reports success to the caller; onBackPressed2 then leaves without the cancel-upload
            // dialog.
            setResult(RESULT_OK, new Intent());

            onBackPressed2();
        } else if (ret == UploadVideoFragment.INVALID_TITLE) {
            Toast.makeText(this, R.string.videoTitleIllegal, Toast.LENGTH_SHORT).show();
        } else if (ret == UploadVideoFragment.INVALID_AUTHKEY) {
            // Token expired: refresh it and retry a limited number of times
            if (attemp < 3) {
                refreshAuthKey = new RefreshAuthKey();
                refreshAuthKey.execute((Void) null);
            } else {
                attemp = 0;
                Toast.makeText(this, R.string.tech_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Error code = " + ret, Toast.LENGTH_SHORT).show();
        }
    }

    private class RefreshAuthKey extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The background step only calls loadInfo.readUserVideos("mine"); nothing is returned
            // to the retry.
            loadInfo.readUserVideos("mine");
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            // The counter rises before the retried sendVideo2, so that call sees this refresh and a
            // reset after the last one stays 0.
            attemp++;
            sendVideo2();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setLoadInfo() {
        loadInfo = new LoadInfo(whichlang, this, getClass().getSimpleName(), "");
    }

    @Override
    public void onBTLCompleted(int IdCompletion, boolean success) {
        switch (IdCompletion) {
            case BTL.LOGIN:
                if (success) {
                    sendVideo2();
                }
                break;
        }
    }

    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // "No" just closes the dialog; "yes" dismisses it and navigates up without uploading.
        AlertDialog dialog = builder.setTitle(R.string.cancel_upload).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
                onBackPressed2();
            }
        }).create();
        dialog.show();
    }

    public void onBackPressed2() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // When this screen was opened from another task, such as a share from another app, the
        // parent stack is rebuilt; otherwise the parent already in the stack is brought back with
        // the screens above it cleared.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            finish();
        } else {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
        }
    }

    /**
     * Opens the about screen; it takes a View so a layout click handler can call it.
     */
    public void TOS(View v) {
        Intent i = new Intent(this, AboutPeldaTraActivity.class);
        startActivity(i);
    }

    @Override
    public int getMenuResource() {
        return R.menu.upload;
    }
}
