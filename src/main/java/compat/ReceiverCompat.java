package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver registration for Android 13 (API 33) and later, which require an export flag.
 */
public final class ReceiverCompat {

    private ReceiverCompat() {}

    /** Registers exported, so the telephony stack's SMS_RECEIVED broadcast reaches the receiver. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
