/*
 * Each text sent is appended to SENT as a destination and text pair, in call order. The service
 * centre and both pending intents are ignored, so neither the sent broadcast nor the delivery
 * broadcast ever fires.
 */
package com.quameria.honeyshare;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** The SMS service, keeping every text sent (Robolectric's keeps the last one only). */
@Implements(SmsManager.class)
public class HostSmsManager extends ShadowSmsManager {
    /**
     * Each entry holds the destination at index 0 and the text at index 1.
     */
    static final List<String[]> SENT = new ArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String destination, String sc, String text, PendingIntent sent, PendingIntent delivered) {
        SENT.add(new String[]{destination, text});
    }
}
