/*
 * Base activity that other screens extend to share one toolbar, one options menu, language
 * handling and Chromecast wiring. onCreate may add ad and social pop-up fragments, then calls
 * configureChromecast, which creates the cast manager and consumer that onResume, onPause, the
 * menu callbacks and dispatchKeyEvent all use, so it must run first. Each resume reapplies the
 * stored language and registers the cast consumer, and each pause unregisters it. The menu is
 * built once in onCreateOptionsMenu and its visible items are refreshed in onPrepareOptionsMenu.
 * Subclasses change behaviour through hook methods such as getMenuResource, getToolBarTitle,
 * getHeader and getShareUrl.
 */
package com.peldatra;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import chromecast.BaseCastManager;
import chromecast.VideoCastManager;
import chromecast.callbacks.VideoCastConsumerImpl;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import fragments.InterstitialAd;
import fragments.MyInfoFragment;
import fragments.SocialPopUpFragment;

import interfaces.ChromecastInterface;
import interfaces.OnCloseFragmentListener;
import interfaces.ShareInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import library.AuxAdClass;
import library.AuxClass;
import library.DeviceFeatures;
import library.LanguageConfiguration;
import library.LoginObject;
import library.SettingsObject;
import library.UserFunctions;
import library.Utils;

public abstract class MyBaseActivity extends AppCompatActivity implements ShareInterface, OnCloseFragmentListener, ChromecastInterface {

    private static final String TAG = MyBaseActivity.class.getSimpleName();
    private ShareActionProvider mShareActionProvider;
    /**
     * Language code read from the "whichlang" preference by setLocale, defaulting to "eu"; null
     * until setLocale runs, which getLanguage handles by calling it on demand.
     */
    protected String whichlang;
    private Locale locale;
    /**
     * Read in onCreate before anything else, so a subclass must change it before super.onCreate
     * runs, for example in a field initializer or through allowInterstitialAd.
     */
    protected boolean showInterstitialAd = true;
    /**
     * Same timing rule as showInterstitialAd: it only matters if set before super.onCreate.
     */
    protected boolean showSocialPopUpButtons = false;
    /**
     * Set to true whenever getShareIntent builds an intent and reset to false in onStop.
     */
    public boolean isSharing = false;
    public boolean windowFeatureRequested = false;
    protected VideoCastConsumerImpl mCastConsumer;
    /**
     * Assigned in configureChromecast, which onCreate calls; the lifecycle, menu and key handlers
     * dereference it without a null check.
     */
    protected VideoCastManager mCastManager;
    private int idLayout;
    /**
     * Set in onCreateOptionsMenu only when the search item exists and is visible; onResume uses it
     * to collapse the search view.
     */
    private MenuItem searchViewItem;
    private SearchView searchView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * doneRefresh acts only while this is non-null.
     */
    private MenuItem reloadItem;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The ad appears only when both the local flag and AuxAdClass allow it; showInterstitialAd
        // also skips adding when savedInstanceState is non-null, so a recreated activity does not
        // stack a second ad fragment on top of the restored one.
        if (showInterstitialAd && AuxAdClass.shouldShowInterstitialFragment(this) ) {
            showInterstitialAd(android.R.id.content, savedInstanceState);
        }
        if ( showSocialPopUpButtons ) createSocialPopUpButtons(android.R.id.content, savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Runs last in onCreate but before onResume, which is the first lifecycle step that uses
        // mCastManager.
        configureChromecast();
    }


    /**
     * Either installs R.id.toolbar as the support action bar and returns true, or throws
     * NoToolBarException; it never returns false.
     */
    private boolean setToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            throw new NoToolBarException("Missing toolbar on activity: " + this.getClass().getSimpleName());
        }
        setSupportActionBar(toolbar);
        return true;
    }

    /**
     * A missing toolbar is logged and otherwise ignored, so the title and up button are simply not
     * set.
     */
    protected void setToolBar(boolean showUpButton) {
        try {
            if (setToolBar()) {
                getSupportActionBar().setTitle(getToolBarTitle());
                if (showUpButton) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }
            }
        } catch (NoToolBarException e) {
            Log.e(TAG, "Toolbar was not found. ", e);
        }
    }

    /**
     * Default title; subclasses override it to name their screen.
     */
    protected String getToolBarTitle() {
        return "GameSite";
    }

    
    /**
     * Adds the InterstitialAd fragment under tag "fad" into the given container, but only on a
     * fresh start (arg null); after recreation the fragment manager restores the existing one.
     */
    public void showInterstitialAd(int layout, Bundle arg) {
        if (arg == null) {
            getSupportFragmentManager().beginTransaction().add(layout, new InterstitialAd(), "fad").commit();
        }
    }


    /**
     * Uses the framework fragment manager rather than the support one. Any dialog already tagged
     * "cip" is removed in the same transaction, so repeated calls leave only one panel, and adding
     * to the back stack lets Back dismiss it.
     */
    public void showChromecastIntroductionPanel() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("cip");
        if ( prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        MyInfoFragment df = MyInfoFragment.newInstance(0, 5, MyInfoFragment.CHROMECAST_INFO);
        df.show(ft, "cip");
    }


    /**
     * Same fresh-start rule as showInterstitialAd, adding SocialPopUpFragment under tag "spf".
     */
    public void createSocialPopUpButtons(int layout, Bundle arg) {
        if (arg == null) {
            getSupportFragmentManager().beginTransaction().add(layout, new SocialPopUpFragment(), "spf").commit();
        }
    }

    /**
     * Looks up the fragment added by createSocialPopUpButtons under "spf" and casts it, so it
     * expects that fragment to be present.
     */
    public void showSocialPopUpButtons() {
        ((SocialPopUpFragment)getSupportFragmentManager().findFragmentByTag("spf")).showContent();
    }

    public void hideSocialPopUpButtons() {
        ((SocialPopUpFragment)getSupportFragmentManager().findFragmentByTag("spf")).hideContent();
    }

    /**
     * Unlike the show and hide methods, this one tolerates a missing "spf" fragment.
     */
    public void useAnimationsOnPopUpButtons(boolean animate) {
        SocialPopUpFragment f = (SocialPopUpFragment) getSupportFragmentManager().findFragmentByTag("spf");
        if (f != null) f.useAnimations(animate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so the consumer gets cast callbacks
        // only while the activity is in the foreground.
        mCastManager.addVideoCastConsumer(mCastConsumer);

        // Rereading the preference on every resume applies a language chosen on another screen
        // when the user returns.
        setLocale();
        // Collapses the search field and hides the soft keyboard so that coming back from search
        // does not reopen typing.
        if (searchView != null) {
            if (Utils.hasIceCreamSandwich()) searchViewItem.collapseActionView();
            searchView.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        // Paired with decrementUiCounter in onPause, keeping the cast manager's count of visible
        // screens balanced.
        mCastManager.incrementUiCounter();
    }

    @Override
    protected void onPause() {
        mCastManager.removeVideoCastConsumer(mCastConsumer);
        mCastManager.decrementUiCounter();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isSharing = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the resource locale, so the stored language is applied
        // again.
        setLocale();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getMenuResource(), menu);
        // Places the cast route button into the inflated menu at R.id.media_route_button.
        mCastManager.addMediaRouterButton(menu, R.id.media_route_button);

        MenuItem menuItem = menu.findItem(R.id.action_share);
        if (menuItem != null) {
            // A fresh provider is attached and then read back from the item. Its intent is filled
            // right away by getShareIntent, which also sets isSharing to true.
            mShareActionProvider = new ShareActionProvider( this );
            MenuItemCompat.setActionProvider(menuItem, mShareActionProvider);
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareIntent( getShareIntent() );
            }
        }

        searchViewItem = menu.findItem(R.id.action_search);
        // The search view is configured only when the item is visible. It takes its searchable
        // metadata from this activity's component, stays expanded rather than iconified, and drops
        // focus so the keyboard does not pop up.
        if (searchViewItem != null && searchViewItem.isVisible()) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(info);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
        }
        Set<String> countries = SettingsObject.getInstance(this).getArCountries();
        // The AR entry stays hidden unless the current language code is in the configured AR
        // country set; a null set keeps it hidden.
        if (countries != null && countries.contains(whichlang)) {
            MenuItem item = menu.findItem(R.id.action_ar);
            if (item != null) item.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem loginItem = menu.findItem(R.id.action_login);
        MenuItem logoutItem = menu.findItem(R.id.action_logout);
        // If either login item is missing, the method returns early and also skips the media route
        // logic below.
        if ( loginItem == null || logoutItem == null) return true;
        if ( checkLogedCountry() ) {
            loginItem.setVisible(false);
            logoutItem.setVisible(true);
        } else {
            loginItem.setVisible(true);
            logoutItem.setVisible(false);
        }

        MenuItem mediaRouteItem = menu.findItem(R.id.media_route_button);
        if ( mediaRouteItem != null ) {
            // The route button shows only when Play Services is available and the cast manager is
            // connected, is connecting, or sees a route. Example: no connection but a device on
            // the network still shows it.
            if ( BaseCastManager.checkGooglePlayServices(this) && ( mCastManager.isConnected() || mCastManager.isConnecting() || mCastManager.isAnyRouteAvailable() ) ) {
                mediaRouteItem.setVisible(true);
                // While "firstTimeCasting" stays true (its default), the intro panel is opened
                // each time the menu is prepared with the route button visible.
                boolean cast = AuxClass.getBooleanPreference("firstTimeCasting", true, this);
                if ( cast ) showChromecastIntroductionPanel();
            } else {
                mediaRouteItem.setVisible(false);
            }
        }

        return true;
    }


    /*
     * Return your Chromecast id here
     */
    @Override
    public String getChromecastApplicationId() {
        // Receiver application id passed to the cast framework.
        return "CC1AD845";
    }

    /*
     * Here where you configure the chromecast
     */
    @Override
    public void configureChromecast() {
        // Shared cast manager instance; the consumer created below is registered with it on each
        // resume.
        mCastManager = VideoCastManager.getInstance(this);

        //Let the VideoCastManager know this activity status
        AuxClass.saveBooleanPreference("ccl-start-cast-activity", false, this);

        mCastConsumer = new MyCastConsumer();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent  event) {
        // Volume keys go to the cast manager first with a step of 0.05 per press; if it consumes
        // the event, true is returned so local volume is left alone.
        if (mCastManager.onDispatchVolumeKeyEvent(event, 0.05)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId()) {
            case R.id.action_ar:
                String arPackage = "com.peldatra.gamereactorar";
                if ( isPackageInstalled(arPackage, this) ) {
                    ComponentName componentName = new ComponentName(arPackage, arPackage+".ARActivity");
                    Intent i = new Intent();
                    i.setAction("com.peldatra.arAtivity");
                    i.setComponent(componentName);
                    startActivity(i);
                } else {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+arPackage));
                    startActivity(viewIntent);
                }
                putAnaliticsActionBarEvent("augmented_reality");

                return true;
            case R.id.action_language:
                Intent intent_language = new Intent( this, LanguageSelectionActivity.class);
                intent_language.putExtra("goToActivity", this.getClass().getSimpleName());
                // Started for a result with request code 1; the caller's simple class name travels
                // as "goToActivity".
                startActivityForResult(intent_language, 1);
                putAnaliticsActionBarEvent("language");

                return true;
            case R.id.action_login:
                Intent intent_login = new Intent( this, LoginActivity.class);
                intent_login.putExtra("goToActivity", this.getClass().getSimpleName());
                startActivity(intent_login);
                putAnaliticsActionBarEvent("login");

                return true;
            case R.id.action_uploaded_videos:
                // Logged-in users go straight to their videos; otherwise login opens with
                // "UserVideosActivity" as the goToActivity target.
                if ( checkLogedCountry() ) {
                    Intent intent_uploadedVideos = new Intent( this, UserVideosActivity.class);
                    startActivity(intent_uploadedVideos);
                } else {
                    Intent intent_login_2 = new Intent( this, LoginActivity.class);
                    intent_login_2.putExtra("goToActivity", "UserVideosActivity");
                    startActivity(intent_login_2);
                }
                putAnaliticsActionBarEvent("uploaded_videos_activity");

                return true;
            case R.id.action_logout:
                // Logout is bound to the current language code, matching how checkLogedCountry
                // looks up the session per language.
                UserFunctions userFunctions = new UserFunctions( this.whichlang, this );
                userFunctions.logoutUser();
                putAnaliticsActionBarEvent("logout");

                return true;
            case R.id.action_search:
                // Only records the event and returns true; the search view itself handles query
                // input.
                putAnaliticsActionBarEvent("search");
                return true;
            case R.id.action_settings:
                Intent mainIntent = new Intent( this, SettingsActivity.class);
                mainIntent.putExtra("goToActivity", this.getClass().getSimpleName());
                startActivity(mainIntent);
                putAnaliticsActionBarEvent("settings");

                return true;
            case R.id.action_close:
                // Sends the whole task to the background instead of finishing the activity.
                moveTaskToBack(true);
                putAnaliticsActionBarEvent("close");

                return true;
            case android.R.id.home:
                // Up behaves exactly like Back instead of navigating to a declared parent.
                onBackPressed();
                putAnaliticsActionBarEvent("home");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which becomes false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Reads the stored language (default "eu"), applies it through LanguageConfiguration and keeps
     * the returned Locale for getLocale.
     */
    public void setLocale() {
        this.whichlang = AuxClass.getStringPreference("whichlang", "eu", this);
        LanguageConfiguration languageConfiguration = new LanguageConfiguration(this.whichlang, this );
        this.locale = languageConfiguration.setLocale();
    }



    public Locale getLocale() {
        return this.locale;
    }


    /**
     * Empty hook for subclasses that support reloading.
     */
    protected void doRefresh() {}

    public void doneRefresh() {
        // Removes the action view from the reload item so it returns to its plain icon; this runs
        // only on Ice Cream Sandwich and later.
        if ( reloadItem != null && Utils.hasIceCreamSandwich()) {
            reloadItem.collapseActionView();
            reloadItem.setActionView(null);
        }
    }

    /**
     * To be overridden by a child class if the menu is to be different
     */
    public int getMenuResource() {
        return R.menu.main;
    }

    /**
     * Before onCreateOptionsMenu has run the provider is null and the call does nothing.
     */
    public void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }


    @Override
    public Intent getShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getHeader() + " | " + getShareUrl());
        isSharing = true;
        return shareIntent;
    }


    /*
    * Override to go to the home component
    */
    protected void goToList(){}


    /*
    * Override to enable the use of a separate image in sharing
    */
    public String getImagePath() {
        return "Image";
    }
    /*
    *
    * Page header for sharing purposes
    * Override if needed
    *
     */
    @Override
    public String getHeader() {
        return "Text";
    }

    /*
    * Override if the shared URL will be different
    */
    @Override
    public String getShareUrl() {
        return "https://www.gamesite.example";
    }

    /**
     * Lazily loads the language so callers that run before onResume still get a value.
     */
    public String getLanguage() {
        if (whichlang==null) {
            setLocale();
        }
        return whichlang;
    }


    /*
     * Enables or disables the interstitial ad
     */
    protected void allowInterstitialAd(boolean allowInterAd) {
        showInterstitialAd = allowInterAd;
    }


    public int getLayoutID() {
        return idLayout;
    }


    public int getResolution() {
        return DeviceFeatures.resolution(this);
    }

    /**
     * Login state is per language: the session id stored for the current code is recovered, and
     * the literal string "null" means not logged in.
     */
    protected boolean checkLogedCountry() {
        String sid = LoginObject.recoverSid(getLanguage(), this);
        return !sid.equals("null");
    }


    /**
     * Section titles from resources; getTabsKeyArray returns the R.array.section_key array.
     */
    public String[] getTabsArray(){
        return this.getResources().getStringArray(R.array.sections);
    }

    public String[] getTabsKeyArray(){ return this.getResources().getStringArray(R.array.section_key); }

    /**
     * Empty callback; subclasses override it to react to an info fragment's confirmation.
     */
    public void infoFragmentOk(int which, HashMap<String, Object> hashMap){}

    @Override
    public void onCloseFragment(String tag) {
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * Every callback is empty except onCastAvailabilityChanged, so the menu's cast state is the
     * only thing this base consumer keeps current.
     */
    protected class MyCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onConnectionSuspended(int cause) {}

        @Override
        public void onConnectivityRecovered() {}

        @Override
        public void onApplicationDisconnected(int errorCode) {}

        @Override
        public void onCastDeviceDetected(MediaRouter.RouteInfo info) {}

        @Override
        public void onUiVisibilityChanged(boolean visible) {}

        @Override
        public void onReconnectionStatusChanged(int status) {}

        @Override
        public void onApplicationStatusChanged(String appStatus) {}

        @Override
        public void onVolumeChanged(double value, boolean isMute) {}

        @Override
        public void onApplicationConnectionFailed(int errorCode) {}

        @Override
        public void onApplicationStopFailed(int errorCode) {}

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            // Rebuild the menu so the media route button reflects cast availability
            invalidateOptionsMenu();
        }

        @Override
        public void onDisconnected() {}

        @Override
        public void onFailed(int resourceId, int statusCode) {}

        @Override
        public void onConnectionFailed(ConnectionResult result) {}

        @Override
        public void onConnected() {}

        @Override
        public void onDeviceSelected(CastDevice device) {}

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {}

    }

    /**
     * Unchecked, so the private setToolBar can throw it without declaring it; setToolBar(boolean)
     * catches it.
     */
    public class NoToolBarException extends RuntimeException {

        public NoToolBarException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Every menu branch calls this hook; the base version records nothing, and subclasses override
     * it to log analytics.
     */
    public void putAnaliticsActionBarEvent( String eventName ) {}
}
