/*
 * Completion listener for a stop request on CastRemoteDisplayLocalService; it logs the outcome
 * through zzc, and on failure also reports an error Status to the object from zzf.get().
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Runs when the request to stop the remote display has completed.
 */
final class zzaa implements OnCompleteListener<Void> {
  private CastRemoteDisplayLocalService zza;

  zzaa(CastRemoteDisplayLocalService service) {
    this.zza = service;
  }

  @Override
  public final void onComplete(Task<Void> task) {
    if (!task.isSuccessful()) {
      zza.zzc("Unable to stop the remote display, result unsuccessful");

      // Skips the error report when zzf.get() yields null. Either branch then ends in zza(null).
      if(zza.zzf.get() != null) {
        zza.zzf.get().onRemoteDisplaySessionError(new Status(2202));
      }
    } else {
      zza.zzc("remote display stopped");
    }
    zza.zza(null);
  }

}
