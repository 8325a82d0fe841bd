/*
 * Completion listener for a Void task that passes a success or failure message to the held
 * service's zzdo, then calls its zza with null.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService zzekd;

    zzaa(CastRemoteDisplayLocalService service) {
        this.zzekd = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            this.zzekd.zzdo("remote display stopped");
        } else {
            this.zzekd.zzdo("Unable to stop the remote display, result unsuccessful");
        }
        // Runs after the message whether or not the task succeeded.
        this.zzekd.zza(null);
    }
}
