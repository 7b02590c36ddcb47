package app.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import monitor.SmsContentObserver;
import monitor.SmsReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import sorting.SmsDateComparator;

/**
 * Process-wide monitor state shared by the plugin and the SMS callbacks. The fields are volatile
 * so writes on one thread are seen by the others.
 */
public abstract class SmsMonitor {

    public static volatile SmsReceiver receiver = null;

    public static volatile SmsContentObserver contentObserver = null;

    public static volatile boolean nativeMonitorActive = false;
    /**
     * Every inbox query requests these columns. readInboxRows still checks each index because a
     * provider may omit one.
     */
    public static final String[] smsProjection = {"_id", "address", "body", "date", "type"};

    /**
     * Adds rows keyed by _id until the map holds limit entries, skipping rows with no _id or an
     * _id already present. This lets several queries merge without duplicates. A null cursor is
     * ignored; any other cursor is always closed.
     */
    public static void readInboxRows(LinkedHashMap map, Cursor cursor, int limit) {
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext() && map.size() < limit) {
                int idIndex = cursor.getColumnIndex("_id");
                if (idIndex < 0) {
                    continue;
                } else {
                    int id = cursor.getInt(idIndex);
                    if (!map.containsKey(id)) {
                        int addressIndex = cursor.getColumnIndex("address");
                        int bodyIndex = cursor.getColumnIndex("body");
                        int dateIndex = cursor.getColumnIndex("date");
                        int typeIndex = cursor.getColumnIndex("type");
                        long date = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;
                        // Dates stored in seconds are converted to milliseconds
                        if (1 <= date && date < 10000000000L) {
                            date *= 1000;
                        }
                        map.put(id, MapsKt.mapOf(
                                kotlin.TuplesKt.to("_id", id),
                                kotlin.TuplesKt.to("address", addressIndex >= 0 ? cursor.getString(addressIndex) : null),
                                kotlin.TuplesKt.to("body", bodyIndex >= 0 ? cursor.getString(bodyIndex) : null),
                                kotlin.TuplesKt.to("date", Long.valueOf(date)),
                                kotlin.TuplesKt.to("type", typeIndex >= 0 ? Integer.valueOf(cursor.getInt(typeIndex)) : null)
                        ));
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns up to limit rows, newest first, merged from as many as three queries.
     */
    public static List<Map<String, Object>> queryRecentInbox(Context context, int limit) {
        ContentResolver cr = context.getContentResolver();
        LinkedHashMap map = new LinkedHashMap();

        // The type = 1 query and then the inbox URI run only while fewer than limit rows are
        // collected. Because rows are keyed by _id, overlapping rows count once.
        readInboxRows(map, cr.query(Uri.parse("content://sms"), smsProjection, null, null, "date DESC"), limit);
        if (map.size() < limit) {
            readInboxRows(map, cr.query(Uri.parse("content://sms"), smsProjection, "type = ?", new String[]{"1"}, "date DESC"), limit);
        }
        if (map.size() < limit) {
            readInboxRows(map, cr.query(Uri.parse("content://sms/inbox"), smsProjection, null, null, "date DESC"), limit);
        }

        Collection collection = map.values();
        // Sorting happens after the merge, since each query's own date order is lost once the
        // results are combined.
        Comparator dateDescComparator = new SmsDateComparator();
        List all;
        if (collection.size() <= 1) {
            all = CollectionsKt.toList(collection);
        } else {
            Object[] array = collection.toArray(new Object[0]);
            if (array.length > 1) {
                Arrays.sort(array, dateDescComparator);
            }
            all = Arrays.asList(array);
        }
        // A negative limit reads no rows and then throws here; a limit of 0 returns an empty list.
        if (limit < 0) {
            throw new IllegalArgumentException("Requested element count " + limit + " is less than zero.");
        }
        List recent = EmptyList.INSTANCE;
        if (limit == 0) {
            // taking zero rows leaves the list empty
        } else if (limit >= all.size()) {
            recent = CollectionsKt.toList(all);
        } else if (limit == 1) {
            recent = CollectionsKt.listOf(CollectionsKt.first(all));
        } else {
            ArrayList arrayList = new ArrayList(limit);
            Iterator it = all.iterator();
            int count = 0;
            while (it.hasNext()) {
                arrayList.add(it.next());
                count++;
                if (count == limit) {
                    break;
                }
            }
            int size = arrayList.size();
            recent = size != 0 ? size != 1 ? arrayList : CollectionsKt.listOf(arrayList.get(0)) : recent;
        }

        if (!recent.isEmpty()) {
            Map newest = (Map) CollectionsKt.first(recent);
            Object date = newest.get("date");
            long newestDate = date instanceof Long ? (Long) date : 0L;
            android.util.Log.d("SmsInboxQuery", "queryRecentInbox: " + recent.size() + " rows, newest dateMs=" + newestDate);
        } else {
            android.util.Log.w("SmsInboxQuery", "queryRecentInbox: no rows");
        }
        return (List<Map<String, Object>>) recent;
    }

    /**
     * Records now as the inbox change time that getSmsDiagnostics reports.
     */
    public static void recordInboxChange(Context context) {
        context.getApplicationContext()
                .getSharedPreferences("scamshield_sms_bridge", Context.MODE_PRIVATE)
                .edit()
                .putLong("inbox_changed_at", System.currentTimeMillis())
                .commit();
    }

    /**
     * Handle an incoming SMS_RECEIVED broadcast.
     */
    public static void handleSmsReceived(Context context, Intent intent, String tag) throws JSONException {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) return;

        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean monitoringOn = prefs.getBoolean("flutter.realtime_monitoring_enabled", false);
        if (!monitoringOn) return;

        boolean disclosureAccepted = prefs.getBoolean("flutter.sms_disclosure_accepted", false);
        boolean hasDisclosureReceipt = prefs.contains("flutter.sms_disclosure_receipt_v2");
        if (!disclosureAccepted || !hasDisclosureReceipt) return;

        boolean premiumAllowed = prefs.getBoolean("flutter.realtime_premium_allowed", false);
        long premiumUntilMs = prefs.getLong("flutter.realtime_premium_valid_until_ms", 0L);
        // An expiry of 0 or any past time blocks capture.
        if (!premiumAllowed || premiumUntilMs <= System.currentTimeMillis()) return;

        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            android.util.Log.w("SmsCapture", "[" + tag + "] SMS_RECEIVED with no PDU parts");
            return;
        }

        // Parts of a multipart message are joined in the order delivered.
        StringBuilder bodyBuilder = new StringBuilder();
        for (SmsMessage msg : messages) {
            String msgBody = msg.getMessageBody();
            bodyBuilder.append(msgBody != null ? msgBody : "");
        }
        String body = bodyBuilder.toString();
        if (StringsKt.isBlank(body)) {
            android.util.Log.w("SmsCapture", "[" + tag + "] SMS_RECEIVED with empty body");
            return;
        }

        // Sender and timestamp are taken from the first part only.
        String sender = messages.length > 0 && messages[0] != null
                ? messages[0].getOriginatingAddress() : null;
        String senderLabel = sender != null ? sender : "Unknown";
        long dateMs = messages.length > 0 && messages[0] != null
                ? messages[0].getTimestampMillis()
                : System.currentTimeMillis();

        android.util.Log.i("SmsCapture", "[" + tag + "] SMS_RECEIVED");

        SharedPreferences inboxPrefs = context.getApplicationContext()
                .getSharedPreferences("scamshield_sms_bridge", Context.MODE_PRIVATE);
        org.json.JSONArray arr;
        try {
            // A queue that fails to parse is replaced with an empty array, dropping its old
            // contents.
            arr = new org.json.JSONArray(inboxPrefs.getString("pending_queue", "[]"));
        } catch (Exception e) {
            arr = new org.json.JSONArray();
        }
        // Skip an exact duplicate of the last queued entry (same sender + body, dateMs within 2s, captured within 3s)
        if (arr.length() > 0) {
            org.json.JSONObject last = arr.getJSONObject(arr.length() - 1);
            String lastSender = last.optString("sender", "");
            String lastBody = last.optString("body", "");
            long lastDateMs = last.optLong("dateMs", 0L);
            long lastCapturedAt = last.optLong("capturedAt", 0L);
            long now = System.currentTimeMillis();
            // Both time windows must hold. The same text with dateMs 1500 ms apart, captured 4 s
            // after the last entry, is queued again.
            if (senderLabel.equals(lastSender)
                    && body.equals(lastBody)
                    && Math.abs(dateMs - lastDateMs) < 2000L
                    && (now - lastCapturedAt) < 3000L) {
                android.util.Log.d("SmsBridge", "Skipped duplicate queue entry");
                // Still record the inbox change time
                recordInboxChange(context);
                return;
            }
        }

        JSONObject entry = new JSONObject();
        entry.put("sender", senderLabel);
        entry.put("body", body);
        entry.put("dateMs", dateMs);
        entry.put("capturedAt", System.currentTimeMillis());

        arr.put(entry);

        // The queue is capped at 50, oldest first: a 51st entry evicts index 0.
        while (arr.length() > 50) {
            arr.remove(0);
        }

        // commit() writes synchronously, so the entry is stored before the broadcast handling
        // returns.
        inboxPrefs.edit().putString("pending_queue", arr.toString()).commit();
        android.util.Log.i("SmsBridge", "Queued SMS for processing");

        recordInboxChange(context);
    }
}
