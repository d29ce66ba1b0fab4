/*
 * VideoCastManager registers consumers and calls these hooks synchronously as its own state
 * changes.
 */
package chromecast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

// Stand-in for the cast manager library's VideoCastConsumerImpl: every callback the app overrides, each
// doing nothing until overridden.
public class VideoCastConsumerImpl {

    public void onConnected() {}

    public void onDisconnected() {}

    public void onConnectionSuspended(int cause) {}

    public void onConnectivityRecovered() {}

    public void onConnectionFailed(ConnectionResult result) {}

    public void onReconnectionStatusChanged(int status) {}

    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {}

    public void onCastAvailabilityChanged(boolean castPresent) {}

    public void onDeviceSelected(CastDevice device) {}

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {}

    public void onApplicationDisconnected(int errorCode) {}

    public void onApplicationConnectionFailed(int errorCode) {}

    public void onApplicationStopFailed(int errorCode) {}

    public void onApplicationStatusChanged(String appStatus) {}

    public void onVolumeChanged(double value, boolean isMute) {}

    public void onUiVisibilityChanged(boolean visible) {}

    public void onFailed(int resourceId, int statusCode) {}

    public void onRemoteMediaPlayerStatusUpdated() {}

    public void onMediaLoadResult(int statusCode) {}
}
