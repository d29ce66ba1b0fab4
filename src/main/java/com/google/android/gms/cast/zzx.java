package com.google.android.gms.cast;

/**
 * Passes the stored flag to the service when run.
 */
final class zzx implements Runnable {
  private boolean zza;
  private CastRemoteDisplayLocalService zzb;

  zzx(CastRemoteDisplayLocalService service, boolean enabled) {
    this.zzb = service;
    this.zza = enabled;
  }

  @Override
  public final void run() {
    // The flag is fixed at construction, so every run passes the same value.
    zzb.zza(zza);
  }

}
