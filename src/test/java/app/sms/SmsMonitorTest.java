package app.sms;

import static example.Example.smsPdu;
import static example.Example.smsReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import monitor.SmsReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsMonitorTest {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final long DATE_MS = 1_797_000_000_000L;

    private final Host host = new Host();

    @After
    public void stopMonitor() {
        host.call("stopNativeSmsMonitor", null);
    }

    /** The Flutter prefs that the Dart side writes to let capture run. */
    private SharedPreferences.Editor openGate() {
        return host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.realtime_monitoring_enabled", true)
                .putBoolean("flutter.sms_disclosure_accepted", true)
                .putString("flutter.sms_disclosure_receipt_v2", "receipt")
                .putBoolean("flutter.realtime_premium_allowed", true)
                .putLong("flutter.realtime_premium_valid_until_ms", System.currentTimeMillis() + 3_600_000L);
    }

    private void deliver(Intent intent) {
        host.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> drain() {
        return (List<Map<String, Object>>) host.call("drainBroadcastSmsQueue", null);
    }

    private long inboxChangedAt() {
        return (Long) ((Map<?, ?>) host.call("getSmsDiagnostics", null)).get("inboxChangedAt");
    }

    private long receivers() {
        return shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof SmsReceiver).count();
    }

    @Test
    public void startRegistersOnceAndStopUnregisters() {
        assertEquals(true, host.call("startNativeSmsMonitor", null));
        assertEquals(true, host.call("startNativeSmsMonitor", null));
        assertEquals(1, receivers());
        assertEquals(1, shadowOf(host.app.getContentResolver()).getContentObservers(SMS).size());
        assertEquals(true, ((Map<?, ?>) host.call("getSmsDiagnostics", null)).get("nativeMonitorActive"));

        assertEquals(true, host.call("stopNativeSmsMonitor", null));
        assertEquals(0, receivers());
        assertTrue(shadowOf(host.app.getContentResolver()).getContentObservers(SMS).isEmpty());
        assertEquals(true, host.call("stopNativeSmsMonitor", null));
    }

    @Test
    public void receivedSmsIsQueued() {
        openGate().commit();
        host.call("startNativeSmsMonitor", null);
        deliver(smsReceived(smsPdu("+15550001", "Your parcel is waiting", DATE_MS)));

        assertEquals(1, host.call("broadcastSmsQueueCount", null));
        assertNotEquals(0L, inboxChangedAt());
        Map<String, Object> entry = drain().get(0);
        assertEquals("+15550001", entry.get("sender"));
        assertEquals("Your parcel is waiting", entry.get("body"));
        assertEquals(DATE_MS, entry.get("dateMs"));
    }

    @Test
    public void gateKeepsSmsOut() {
        host.call("startNativeSmsMonitor", null);
        openGate().remove("flutter.sms_disclosure_receipt_v2").commit();
        deliver(smsReceived(smsPdu("+15550001", "one", DATE_MS)));
        openGate().putLong("flutter.realtime_premium_valid_until_ms", System.currentTimeMillis() - 1).commit();
        deliver(smsReceived(smsPdu("+15550001", "two", DATE_MS)));

        assertEquals(0, host.call("broadcastSmsQueueCount", null));
        assertEquals(0L, inboxChangedAt());
    }

    @Test
    public void multipartIsJoinedAndRepeatSkipped() {
        openGate().commit();
        host.call("startNativeSmsMonitor", null);
        Intent multipart = smsReceived(smsPdu("+15550001", "Hello ", DATE_MS), smsPdu("+15550001", "world", DATE_MS));
        deliver(multipart);
        deliver(multipart);

        List<Map<String, Object>> queued = drain();
        assertEquals(1, queued.size());
        assertEquals("Hello world", queued.get(0).get("body"));
    }

    @Test
    public void queueKeepsNewestFifty() {
        openGate().commit();
        host.call("startNativeSmsMonitor", null);
        for (int i = 0; i <= 50; i++) {
            deliver(smsReceived(smsPdu("+15550001", "message " + i, DATE_MS)));
        }

        List<Map<String, Object>> queued = drain();
        assertEquals(50, queued.size());
        assertEquals("message 1", queued.get(0).get("body"));
        assertEquals("message 50", queued.get(49).get("body"));
    }

    @Test
    public void inboxChangeIsRecorded() {
        Robolectric.setupContentProvider(sms.SmsProvider.class, "sms");
        host.call("startNativeSmsMonitor", null);
        long before = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("body", "new");
        host.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(inboxChangedAt() >= before);
    }
}
