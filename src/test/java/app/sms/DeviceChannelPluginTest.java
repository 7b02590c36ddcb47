package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelPluginTest {
    private final Host host = new Host();

    private void addSms(int id, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("address", "+1555000" + id);
        values.put("body", "message " + id);
        values.put("date", date);
        values.put("type", type);
        host.app.getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> inbox(Object limit) {
        return (List<Map<String, Object>>) host.call("queryRecentInbox",
                limit == null ? null : Collections.singletonMap("limit", limit));
    }

    @Test
    public void registersOnceAndAnswersByChannelName() {
        DeviceChannelPlugin plugin = host.plugin();
        new PluginRegistrant().d(host.engine);
        assertSame(plugin, host.plugin());

        assertEquals(TimeZone.getDefault().getID(), host.call("getLocalTimezone", null));
        assertEquals("notImplemented", host.call("noSuchMethod", null));
    }

    @Test
    public void detachUnhooksChannelAndLateCallAnswersNoContext() {
        DeviceChannelPlugin plugin = host.plugin();
        host.engine.getPlugins().removeAll();

        assertEquals("notImplemented", host.call("getLocalTimezone", null));
        assertEquals("error no_context",
                Host.answer(result -> plugin.onMethodCall(new MethodCall("getLocalTimezone", null), result)));
    }

    @Test
    public void queryRecentInboxMergesByIdNewestFirstInMs() {
        Robolectric.setupContentProvider(sms.SmsProvider.class, "sms");
        addSms(1, 1_700_000_000_000L, 1);
        addSms(2, 1_700_000_500L, 1);
        addSms(3, 1_700_000_100_000L, 2);

        List<Map<String, Object>> rows = inbox(10);
        assertEquals(3, rows.size());
        assertEquals(2, rows.get(0).get("_id"));
        assertEquals(1_700_000_500_000L, rows.get(0).get("date"));
        assertEquals(3, rows.get(1).get("_id"));
        assertEquals("message 3", rows.get(1).get("body"));
        assertEquals(2, rows.get(1).get("type"));
        assertEquals(1, rows.get(2).get("_id"));
    }

    @Test
    public void queryRecentInboxLimit() {
        Robolectric.setupContentProvider(sms.SmsProvider.class, "sms");
        for (int id = 1; id <= 101; id++) {
            addSms(id, 1_700_000_000_000L + id, 1);
        }
        assertEquals(100, inbox(null).size());
        List<Map<String, Object>> two = inbox(2);
        assertEquals(2, two.size());
        assertEquals(101, two.get(0).get("_id"));
        assertTrue(inbox(0).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> inbox(-1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void diagnosticsGiveNewestDateAndGap() {
        Robolectric.setupContentProvider(sms.SmsProvider.class, "sms");
        Map<String, Object> empty = (Map<String, Object>) host.call("getSmsDiagnostics", null);
        assertEquals(0L, empty.get("newestInboxDateMs"));
        assertEquals(-1L, empty.get("gapMs"));

        long newest = System.currentTimeMillis() - 60_000L;
        addSms(1, newest - 5_000L, 1);
        addSms(2, newest, 1);
        Map<String, Object> info = (Map<String, Object>) host.call("getSmsDiagnostics", null);
        assertEquals(newest, info.get("newestInboxDateMs"));
        long gap = (Long) info.get("gapMs");
        assertTrue(gap >= 60_000L && gap < 70_000L);
        assertEquals(0, info.get("queueCount"));
        assertEquals(false, info.get("nativeMonitorActive"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queueCountAndDrain() {
        SharedPreferences bridge = host.bridgePrefs();
        bridge.edit()
                .putString("pending_queue", "[{\"sender\":\"+15550001\",\"body\":\"hi\",\"dateMs\":5},{}]")
                .commit();
        assertEquals(2, host.call("broadcastSmsQueueCount", null));

        List<Map<String, Object>> drained = (List<Map<String, Object>>) host.call("drainBroadcastSmsQueue", null);
        assertEquals(2, drained.size());
        assertEquals("+15550001", drained.get(0).get("sender"));
        assertEquals("hi", drained.get(0).get("body"));
        assertEquals(5L, drained.get(0).get("dateMs"));
        assertEquals("Unknown", drained.get(1).get("sender"));
        assertEquals("", drained.get(1).get("body"));
        assertEquals(0L, drained.get(1).get("dateMs"));
        assertEquals(0, host.call("broadcastSmsQueueCount", null));

        bridge.edit().putString("pending_queue", "not json").commit();
        assertEquals(0, host.call("broadcastSmsQueueCount", null));
        assertEquals(Collections.emptyList(), host.call("drainBroadcastSmsQueue", null));
        assertEquals("[]", bridge.getString("pending_queue", null));
    }
}
