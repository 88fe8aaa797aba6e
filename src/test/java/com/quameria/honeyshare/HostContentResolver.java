package com.quameria.honeyshare;

import android.content.ContentResolver;
import android.content.SyncRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the sync requests the app makes with a SyncRequest, which Robolectric's own shadow does
 * not take; Host.runRequestedSyncs runs them as the sync framework would.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    static final List<SyncRequest> requested = new ArrayList<>();

    @Implementation
    protected static void requestSync(SyncRequest request) {
        synchronized (requested) {
            requested.add(request);
        }
    }
}
