/*
 * A single process-wide instance holds one session's state and calls every registered consumer
 * synchronously on each change. Position and duration are computed on this side instead of
 * arriving from a receiver as they do in the library.
 */
package chromecast;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import chromecast.callbacks.VideoCastConsumerImpl;
import chromecast.exceptions.CastException;
import chromecast.exceptions.NoConnectionException;
import chromecast.exceptions.TransientNetworkDisconnectionException;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Stand-in for the cast manager library's VideoCastManager. It plays one cast device: the one named by the
// Java system property "peldatra.castDevice" (its friendly name); without that property no device is near.
public class VideoCastManager extends BaseCastManager {

    public static final String DEVICE_PROPERTY = "peldatra.castDevice";
    private static final String TAG = "VideoCastManager";
    private static final String RECEIVER_APPLICATION_ID = "CC1AD845";
    private static VideoCastManager instance;

    private final List<VideoCastConsumerImpl> consumers = new ArrayList<VideoCastConsumerImpl>();
    private int uiCounter;
    private Intent intent;
    // The session: the connected device (null when none) and the media it holds.
    private CastDevice device;
    private MediaInfo media;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long duration;
    private long playStart;
    private double volume = 0.5;

    private VideoCastManager() {}

    public static synchronized VideoCastManager getInstance(Context context) {
        if (instance == null) instance = new VideoCastManager();
        return instance;
    }

    /**
     * The friendly name of the device in reach, or null when there is none.
     */
    private static String deviceInReach() {
        String name = System.getProperty(DEVICE_PROPERTY);
        return name == null || name.isEmpty() ? null : name;
    }

    public boolean isAnyRouteAvailable() {
        return deviceInReach() != null;
    }

    /**
     * A session whose device is no longer in reach (the property was cleared or renamed) is dropped.
     */
    public boolean isConnected() {
        if (device != null && !device.getFriendlyName().equals(deviceInReach())) {
            Log.i(TAG, "device out of reach: " + device.getFriendlyName());
            endSession();
        }
        return device != null;
    }

    /**
     * Always false in this stub, since connecting completes inside onMediaRouteButtonClick; the
     * library reports true while a connection is under way.
     */
    public boolean isConnecting() {
        return false;
    }

    /**
     * The session with the device, null when not connected.
     */
    public Object getApiClient() {
        return isConnected() ? device : null;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Shows the route item while a device is in reach; a click on it calls onMediaRouteButtonClick.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) return null;
        item.setVisible(isConnected() || isAnyRouteAvailable());
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onMediaRouteButtonClick();
                return true;
            }
        });
        return item;
    }

    /**
     * The route button: connects to the device in reach, or ends the session when already connected.
     */
    public void onMediaRouteButtonClick() {
        if (isConnected()) {
            disconnect();
            return;
        }
        String name = deviceInReach();
        if (name == null) return;
        device = new CastDevice(name);
        Log.i(TAG, "connected to " + name);
        for (VideoCastConsumerImpl c : consumers()) c.onDeviceSelected(device);
        for (VideoCastConsumerImpl c : consumers()) c.onConnected();
        ApplicationMetadata app = new ApplicationMetadata(RECEIVER_APPLICATION_ID, "Default Media Receiver");
        String sessionId = UUID.randomUUID().toString();
        for (VideoCastConsumerImpl c : consumers()) c.onApplicationConnected(app, sessionId, true);
    }

    private void endSession() {
        device = null;
        media = null;
        playerState = MediaStatus.PLAYER_STATE_IDLE;
    }

    private void disconnect() {
        Log.i(TAG, "disconnected from " + device.getFriendlyName());
        endSession();
        for (VideoCastConsumerImpl c : consumers()) c.onDisconnected();
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null && !consumers.contains(consumer)) consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    private List<VideoCastConsumerImpl> consumers() {
        return new ArrayList<VideoCastConsumerImpl>(consumers);
    }

    public void incrementUiCounter() {
        if (++uiCounter == 1) {
            for (VideoCastConsumerImpl c : consumers()) c.onUiVisibilityChanged(true);
        }
    }

    public void decrementUiCounter() {
        if (uiCounter > 0 && --uiCounter == 0) {
            for (VideoCastConsumerImpl c : consumers()) c.onUiVisibilityChanged(false);
        }
    }

    /**
     * While connected, volume keys step the device's volume (on key down) and are consumed.
     */
    public boolean onDispatchVolumeKeyEvent(KeyEvent event, double volumeIncrement) {
        int code = event.getKeyCode();
        if (!isConnected() || (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            double v = volume + (code == KeyEvent.KEYCODE_VOLUME_UP ? volumeIncrement : -volumeIncrement);
            volume = Math.max(0, Math.min(1, v));
            for (VideoCastConsumerImpl c : consumers()) c.onVolumeChanged(volume, false);
        }
        return true;
    }

    public double getVolume() {
        return volume;
    }

    /**
     * Only NoConnectionException is ever thrown here; the library also throws
     * TransientNetworkDisconnectionException while it is reconnecting.
     */
    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!isConnected()) throw new NoConnectionException();
    }

    private void statusUpdated() {
        for (VideoCastConsumerImpl c : consumers()) c.onRemoteMediaPlayerStatusUpdated();
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        this.media = media;
        // The duration comes from preparing the stream with a local MediaPlayer, and the load
        // reports SUCCESS at once; in the library both come back from the receiver asynchronously.
        duration = streamLength(media.getContentId());
        this.position = position;
        playStart = SystemClock.elapsedRealtime();
        playerState = autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        Log.i(TAG, "loaded " + media.getContentId() + " (" + media.getContentType() + ") on " + device.getFriendlyName());
        for (VideoCastConsumerImpl c : consumers()) c.onMediaLoadResult(CastStatusCodes.SUCCESS);
        statusUpdated();
    }

    public void play(JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (media == null || playerState == MediaStatus.PLAYER_STATE_PLAYING) return;
        playStart = SystemClock.elapsedRealtime();
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        statusUpdated();
    }

    public void togglePlayback() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position = currentPosition();
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
            statusUpdated();
        } else {
            play(null);
        }
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (media == null) return;
        this.position = position;
        playStart = SystemClock.elapsedRealtime();
        statusUpdated();
    }

    /**
     * In milliseconds; it advances with the elapsed time while the media plays.
     */
    private long currentPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return position;
        // Worked example: loaded at position 1000 and playing for 2500 ms of elapsed realtime,
        // this returns 3500.
        return position + SystemClock.elapsedRealtime() - playStart;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return currentPosition();
    }

    /**
     * In milliseconds: the length the device read from the loaded media's stream.
     */
    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media != null ? duration : 0;
    }

    /**
     * The device's player reads the stream's length in milliseconds; 0 when it cannot read the stream.
     */
    private static long streamLength(String address) {
        MediaPlayer reader = new MediaPlayer();
        try {
            reader.setDataSource(address);
            reader.prepare();
            return reader.getDuration();
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + address + ": " + e);
            return 0;
        } finally {
            reader.release();
        }
    }

    public MediaStatus getMediaStatus() {
        return isConnected() ? new MediaStatus(playerState) : null;
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media != null;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media != null && playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media != null && playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public String getRemoteMediaUrl() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media != null ? media.getContentId() : null;
    }
}
