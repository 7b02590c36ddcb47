package monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.sms.SmsMonitor;

import org.json.JSONException;

/**
 * The SMS_RECEIVED receiver that startNativeSmsMonitor registers; it hands each broadcast to
 * SmsMonitor.
 */
public final class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SmsMonitor.handleSmsReceived(context, intent, "dynamic");
        } catch (JSONException e) {
            Log.e("SmsCapture", "[dynamic] failed to queue SMS: " + e.getMessage());
        }
    }
}
