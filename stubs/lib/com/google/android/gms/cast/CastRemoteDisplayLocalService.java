package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

// Stand-in for Google Play services' CastRemoteDisplayLocalService: only the package-private members
// that the app's zzaa, zzv and zzx call.
public abstract class CastRemoteDisplayLocalService extends Service {

    private static final String TAG = "CastRemoteDisplayLocalService";

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    /** The callbacks told of a session error; empty until a caller sets them. */
    WeakReference<Callbacks> zzf = new WeakReference<Callbacks>(null);
    /** Whether the service has been started. */
    boolean zzr;
    /** Whether the remote display is enabled. */
    boolean displayEnabled;
    /** The display the remote presentation shows on; null once it is stopped. */
    Display display;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        zzr = true;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void zza(boolean enabled) {
        displayEnabled = enabled;
        zzc("remote display enabled: " + enabled);
    }

    void zza(Display display) {
        this.display = display;
    }

    void zzc(String message) {
        Log.d(TAG, message);
    }

    void zzd(String message) {
        Log.e(TAG, message);
    }
}
