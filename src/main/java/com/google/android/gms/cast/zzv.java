package com.google.android.gms.cast;

/**
 * Stops the service if it has not been started by the time this runs.
 */
final class zzv implements Runnable {
  private CastRemoteDisplayLocalService zza;

  zzv(CastRemoteDisplayLocalService service) {
    this.zza = service;
  }

  @Override
  public final void run() {
    boolean isServiceStarted = zza.zzr;
    StringBuilder stringBuilder = new StringBuilder(59);
    stringBuilder.append("onCreate after delay. The local service been started: ").append(isServiceStarted);
    zza.zzc(stringBuilder.toString());
    // zzr is read again here rather than reusing the logged value, so this second read decides
    // whether the service stops.
    if (!zza.zzr) {
      zza.zzd("The local service has not been been started, stopping it");
      zza.stopSelf();
    }
  }

}
