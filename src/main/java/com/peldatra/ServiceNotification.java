/*
 * Polls a server feed for pending items and turns them into system notifications, or cancels one
 * it posted earlier. onHandleIntent takes a partial wake lock, quits when no network is usable,
 * then picks a path by intent action: the livestream action shows a stream notice, the clear
 * action cancels one by tag and id, and any other action fetches the feed through
 * checkForNotification. Feed entries for an AR app, a livestream and user videos are compared with
 * last-seen values kept in preferences, then handed to issueNotification, which fills the shared
 * mBuilder, notificationId and notificationTAG fields before the builder overload posts the
 * result. A livestream that starts later becomes an alarm that sends the livestream action back to
 * this service, and each shown stream sets an alarm with the clear action at its end time.
 */
package com.peldatra;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import items.UserVideoItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import library.AuxClass;
import library.LoadInfo;
import library.LoginObject;
import library.SettingsObject;
import library.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService delivers intents one at a time on a single worker thread, so the instance fields
 * below carry over from one intent to the next while the service stays alive.
 */
public class ServiceNotification extends IntentService {

    private static final String TAG = ServiceNotification.class.getSimpleName();

    /**
     * Holds the lock taken for the latest intent; onHandleIntent releases the previous one before
     * taking a new one, and onDestroy releases the last.
     */
    private PowerManager.WakeLock mWakeLock;

    private NotificationManager mNotificationManager;

    /**
     * Written by issueNotification(Intent, String) and read by the builder overload through
     * startTimer, all in one call chain on the worker thread.
     */
    NotificationCompat.Builder mBuilder;

    /**
     * Together with notificationTAG this is the tag and id pair a posted notification is known by;
     * the clear action cancels with the same pair.
     */
    private int notificationId;

    private String notificationTAG;

    /**
     * Delay handed to startTimer; nothing in this class assigns it again, so the sleep there lasts
     * 0 ms.
     */
    private long mMillis=0l;

    /**
     * The action constants also serve as notification tags, because issueNotification stores its
     * tag argument in notificationTAG.
     */
    private static final String NOTIFY_LIVESTREAMING="NOTIFY_LIVESTREAMING";

    private static final String CLEAR_NOTIFICATION="CLEAR_NOTIFICATION";

    private static final String NOTIFY_USERVIDEO="NOTIFY_USERVIDEO";

    private static final String NOTIFY_ARAPP="NOTIFY_ARAPP";

    private String whichlang;

    /**
     * Set only in the livestream branch of checkForNotification, and only while it is null or
     * empty, so once set it keeps its value for later polls while this instance lives.
     */
    private String mMessage;

    public ServiceNotification() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("com.peldatra.notification");
    }
    // Will be called asynchronously by Android
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get device's metrics
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // The language code, "eu" by default, picks the feed host suffix and the stored session
        // id.
        whichlang=AuxClass.getStringPreference("whichlang", "eu", this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (mWakeLock != null) mWakeLock.release(); // the lock of the intent handled before
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Keeps the CPU awake through the network fetch; the next intent or onDestroy releases it.
        mWakeLock.acquire();
        final ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // ICE Sandwich
        if (Utils.hasIceCreamSandwich() && conn!=null) {
            final NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isAvailable() || !activeNetwork.isConnected()) {
                // Returning early still ends in onDestroy, which releases the lock just taken.
                stopSelf();
                return;
            }
        } else {
            if (conn!=null && !conn.getBackgroundDataSetting()) {
                stopSelf();
                return;
            }

        }
        // A null or unknown action, such as a plain start of the service, falls through to the
        // feed check.
        final String action = intent.getAction();
        // ted je nutne dostat info, zda je potreba nastavit novy ALARM , nebo ne..
        if (action != null && action.equals(NOTIFY_LIVESTREAMING)) {
            issueNotification(intent, NOTIFY_LIVESTREAMING);
        }else if (action != null && action.equals(CLEAR_NOTIFICATION)) {
            mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);

            // Missing extras give id 0, and nothing is cancelled then, because the cancel call
            // runs only for positive ids.
            notificationId = intent.getIntExtra("notificationId", 0);
                notificationTAG = intent.getStringExtra("notificationTAG");
                if (notificationId > 0) {
                    mNotificationManager.cancel(notificationTAG, notificationId);
                }
        }else{
            checkForNotification(intent);
        }
    }

    /**
     * Returns true when the package manager finds the package and false when it throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private void checkForNotification(Intent intent){
        // nejprve zkontrolujeme, zda neni neco k notifikovani, poslem do service sid..
        String sid= LoginObject.recoverSid(whichlang,this);
        // The session id is added to the query string as it is; a failed load that yields text
        // which is not JSON ends in the JSONException handler below.
        String result= LoadInfo.loadFeed("https://www.peldatra."+whichlang+"/smartphone/notifications.php?sid="+sid);
        try{
            JSONObject new_object = new JSONObject(result);
            // Nothing is done unless "total" is present and positive.
            if (new_object.has("total") && new_object.getInt("total") > 0  /*Neco je k notifikovani*/) {
                // Nastavit notifikaci pro nejnovejsi ARapps:
                if(!isPackageInstalled("com.peldatra.gamereactorar",this) && new_object.has("arapp")) {
                    JSONArray arapp = new_object.getJSONArray("arapp");
                    // Only the last element of the array is looked at.
                    JSONObject object = arapp.getJSONObject(arapp.length() - 1);
                    int lastArAppId = AuxClass.getIntPreference("lastARappNot", 0, this);
                    String arapp_title = object.has("title") ? object.getString("title") : "Click to see";
                    String arapp_message = object.has("message") ? object.getString("message") : "";
                    int id = Integer.parseInt(object.getString("id"));
                    // Example: stored id 5 and feed id 7 gives a notice and 7 is saved; on the
                    // next poll id 7 is not above 7, so it is skipped.
                    if (id > lastArAppId) {
                        Intent notIntent = new Intent(this, ServiceNotification.class);
                        notIntent.putExtra("title", arapp_title);
                        if (!arapp_message.equals("")) {
                            notIntent.putExtra("mMessage", arapp_message);
                        }
                        notIntent.putExtra("id", id);
                        notIntent.setAction(NOTIFY_ARAPP);
                        issueNotification(notIntent, NOTIFY_ARAPP);
                        AuxClass.saveIntPreference("lastARappNot", id, this);
                    }
                }
                if( Utils.hasJellyBean() && new_object.has("livestream")){
                    JSONArray livestream = new_object.getJSONArray("livestream");
                        JSONObject object = livestream.getJSONObject(livestream.length() - 1);
                        int id = Integer.parseInt(object.getString("id"));
                        String livestream_title = object.has("title") ? object.getString("title") : "Click to see";
                        // Feed stamps are in seconds and are multiplied by 1000 for milliseconds,
                        // so 1000 becomes 1000000.
                        long startStamp = Long.parseLong(object.getString("startStamp")) * 1000;
                        long endStamp = Long.parseLong(object.getString("endStamp")) * 1000;
                        long currStamp = System.currentTimeMillis();
                        long lastSS=AuxClass.getLongPreference("lastLivestreamStartStamp", 0, this);
                        String lastSTitle=AuxClass.getStringPreference("lastLivestreamTitle", "Click to see", this);
                        // endStamp musi byt vetsi nez currentTime a nastavena musi byt notifikace iba jednou..
                        if( (endStamp>currStamp) && ((startStamp>lastSS) || (!lastSTitle.equals(livestream_title))) ) {
                            if (mMessage == null || mMessage.equals("")) {
                                mMessage = livestream_title;
                            }
                            String embedUrl = object.has("embedCode") ? object.getString("embedCode") : "";
                            AlarmManager lAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            // ted vytvorim soucastne Intent pro calar ....
                            Intent myIntentLS = new Intent(this, ServiceNotification.class);
                            // jako extra je potreba dat startStamp
                            myIntentLS.putExtra("title", livestream_title);
                            myIntentLS.putExtra("id", id);
                            myIntentLS.putExtra("mMessage", mMessage);
                            myIntentLS.putExtra("startStamp", startStamp);
                            myIntentLS.putExtra("endStamp", endStamp);
                            myIntentLS.putExtra("extra", embedUrl);
                            myIntentLS.setAction(NOTIFY_LIVESTREAMING);
                            // The stream id is the request code, and FLAG_UPDATE_CURRENT puts the
                            // new extras on an existing matching PendingIntent; the cancel removes
                            // any alarm set earlier for the same stream before rescheduling.
                            PendingIntent pendingIntentLS = PendingIntent.getService(this, id, myIntentLS, PendingIntent.FLAG_UPDATE_CURRENT);
                            lAlarmManager.cancel(pendingIntentLS);
                            // The epoch time in milliseconds does not depend on the calendar's
                            // zone, so this equals the current time.
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            long nowStamp = cal.getTimeInMillis();
                            if (startStamp > nowStamp) {
                                lAlarmManager.set(AlarmManager.RTC_WAKEUP, startStamp, pendingIntentLS);
                            } else {
                                this.issueNotification(myIntentLS,NOTIFY_LIVESTREAMING);
                            }
                            // Saved both when an alarm was set and when the notice was shown at
                            // once, which keeps the check above from firing again for this stream.
                            AuxClass.saveLongPreference("lastLivestreamStartStamp", startStamp, this);
                            AuxClass.saveStringPreference("lastLivestreamTitle", livestream_title, this);
                        }
                    }
                if(new_object.has("uservideos")){
                    JSONArray uservideos = new_object.getJSONArray("uservideos");
                    for (int i = 0; i < uservideos.length(); i++) {
                        // Each element must be a JSON object, or the cast throws.
                        JSONObject object = (JSONObject) uservideos.get(i);
                        UserVideoItem item = new UserVideoItem(object);
                        long publishDateStamp = Long.parseLong(object.getString("publishDateStamp")) * 1000;
                        // Read again on each pass, so an item saved earlier in this loop raises
                        // the bar. Example: saved 100 and items 300 then 200 means 300 is shown
                        // and saved, and 200 is then skipped.
                        long lastTUV = AuxClass.getLongPreference("lastUserVideoStamp", 0, this);
                        if (publishDateStamp > lastTUV) {
                            AlarmManager lAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                            Intent myIntentUV = item.generateIntent(this);

                            // The video's id stays on the intent and is the notification id; a
                            // random number from 0 to 999 is the request code.
                            int rand = (int) (Math.random() * 1000);

                            // These extras are added to the intent built from the item; they feed
                            // the notice text and are copied again into the tap intent.
                            myIntentUV.putExtra("title", getResources().getString(R.string.upload_video_succes));
                            myIntentUV.putExtra("mMessage", item.header);
                            myIntentUV.putExtra("extra", item.header);
                            myIntentUV.setAction(NOTIFY_USERVIDEO);
                            PendingIntent pendingIntentUV = PendingIntent.getService(this, rand, myIntentUV, PendingIntent.FLAG_UPDATE_CURRENT);

                            lAlarmManager.cancel(pendingIntentUV);
                            this.issueNotification(myIntentUV,NOTIFY_USERVIDEO);
                            AuxClass.saveLongPreference("lastUserVideoStamp", publishDateStamp, this);
                        }
                    }
                }
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        stopSelf();
    }

    /**
     * Adds the device zone offset to the instant and formats the result as UTC, which gives local
     * wall-clock text. Example: offset +2 h and 12:00:00 UTC give "…14:00:00"; any exception
     * returns an empty string.
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try{
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // the offset is already added above
            return sdf.format(calendar.getTime());
        }catch (Exception e) {
             return "";
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }

    /**
     * The tag argument hides the class's TAG constant here; it chooses the icon, the title and the
     * tap target, and fills the shared fields that the builder overload later uses to post.
     */
    private void issueNotification(Intent myIntent, String TAG){
        String notificationTitle = TAG;
        mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        // A missing id extra gives 0, which becomes the notification id and the request code
        // below.
        notificationId = myIntent.getIntExtra("id", 0);
        String extra="";
        long startStamp=0;
        notificationTAG=TAG;
        String title =myIntent.getStringExtra("title");
        // This local hides the mMessage field; a missing extra becomes "" so Html.fromHtml gets
        // text and not null.
        String mMessage= (myIntent.hasExtra("mMessage")) ? myIntent.getStringExtra("mMessage") : "";
        extra =  myIntent.getStringExtra("extra");
        startStamp = (myIntent.hasExtra("startStamp")) ? myIntent.getLongExtra("startStamp", 0) : 0;
        // The default icon is used for livestream notices, since only the AR and user video
        // branches replace it.
        int drawable_icon= R.drawable.devil_blue;

        if(TAG.equals(NOTIFY_ARAPP)) {
            drawable_icon= R.drawable.ar_launch;
            notificationTitle="New Peldatra App.";
        }
        if(TAG.equals(NOTIFY_USERVIDEO)) {
            notificationTitle=getResources().getString(R.string.upload_video_succes);
            drawable_icon= R.drawable.ic_action_upload;
        }
        if(TAG.equals(NOTIFY_LIVESTREAMING)) {
            notificationTitle="We are LIVE Streaming";
        }
        mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(drawable_icon)
                        .setContentTitle(notificationTitle)
                        .setContentText(title)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS
                                | (SettingsObject.getInstance(this).notificationSound() ? Notification.DEFAULT_SOUND : 0)
                                | (SettingsObject.getInstance(this).notificationVibrate() ? Notification.DEFAULT_VIBRATE : 0))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(mMessage)))
                ;
        // A known start time is shown as the notice's time; otherwise the builder keeps its
        // default.
        if(startStamp!=0) {
            mBuilder.setWhen(startStamp);
        }
        PendingIntent resultPendingIntent=null;

        if(TAG.equals(NOTIFY_LIVESTREAMING)){
            Intent intent = new Intent(this, LiveStreamActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("LiveStream", extra);
            intent.putExtra("id", notificationId);
            intent.putExtra("title", title);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // The parent stack is read from the manifest, so Back from the stream screen leads
                // to its declared parents.
                stackBuilder.addParentStack(VideoViewActivity.class);
            stackBuilder.addNextIntent(intent);
             // A stream's and a user video's stack PendingIntents take the notification id as
             // their request code, so each notification keeps the extras of its own item.
             resultPendingIntent =
                     stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            // Need to set Timer for CLEAR again next Intent
            long mClearMillis = myIntent.getLongExtra("endStamp",0);
            if(mClearMillis>0l) {
                AlarmManager lAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent newIntent = new Intent(this, ServiceNotification.class);
                newIntent.putExtra("notificationId", notificationId);
                newIntent.putExtra("notificationTAG", notificationTAG);
                newIntent.setAction(CLEAR_NOTIFICATION);
                PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                lAlarmManager.cancel(pendingIntent);
                lAlarmManager.set(AlarmManager.RTC_WAKEUP, mClearMillis , pendingIntent);
            }

        }else if(TAG.equals(NOTIFY_ARAPP)) {
            Intent lIntent = new Intent(Intent.ACTION_VIEW);
            lIntent.setData(Uri.parse("market://details?id=com.peldatra.gamereactorar"));
            TaskStackBuilder lstackBuilder = TaskStackBuilder.create(this);
            lstackBuilder.addNextIntent(lIntent);
            // A market link opens the store page of the fixed AR package; request code 0 is shared
            // by every AR notice.
            resultPendingIntent = lstackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }else if(TAG.equals(NOTIFY_USERVIDEO)) {
            Intent lIntent= new Intent(this, VideoViewActivity.class);
            // Copies every extra of the user video intent, including title and message, so the
            // viewer gets the item's data.
            lIntent.putExtras(myIntent.getExtras());
            TaskStackBuilder lstackBuilder = TaskStackBuilder.create(this);
            lstackBuilder.addNextIntent(lIntent);
            resultPendingIntent = lstackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Stays null when the tag matches none of the three branches, and the notice then has no
        // tap action.
        mBuilder.setContentIntent(resultPendingIntent);
        startTimer(mMillis);
    }

    /**
     * Posts the builder under the current notificationTAG and notificationId, so it must run after
     * issueNotification(Intent, String) has set them.
     */
    private void issueNotification(NotificationCompat.Builder not){
        mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        boolean shouldnotsleep=false;
        SettingsObject sObject= SettingsObject.getInstance(this);
        if(sObject.avoidNotificationsAtNight()) {

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.US);
            // The "HH" pattern yields 0 to 23 in the device zone, so with the night setting on,
            // posting is skipped from 00:00 to 06:59.
            int hour = Integer.parseInt(sdf.format(cal.getTime()));

            if (hour > 23 || hour < 7) {
                shouldnotsleep = true;
            }
        }
        // Both the general notification setting and the night check must allow posting.
        if(sObject.receiveNotifications() && !shouldnotsleep) {
            mNotificationManager.notify(notificationTAG, notificationId, not.build());
        }
    }

    private void startTimer(long millis){
        try {
            // Blocks the worker thread, and so any later intents, for the given number of
            // milliseconds.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // interruption is ignored, the notification is issued anyway
        }
        issueNotification(mBuilder);
    }
}
