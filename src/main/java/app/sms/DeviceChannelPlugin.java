package app.sms;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import compat.ReceiverCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.MapsKt;

import monitor.SmsContentObserver;
import monitor.SmsReceiver;

import java.util.List;
import java.util.Map;

/**
 * Flutter plugin behind the device method channel. Monitor state is kept in SmsMonitor's static
 * fields, so it outlives this instance and any one engine.
 */
public final class DeviceChannelPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public Context context;

    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        // This name must match the Dart side exactly, or calls never reach this handler.
        MethodChannel ch = new MethodChannel(binding.getBinaryMessenger(), "com.scamshield.app/device");
        ch.setMethodCallHandler(this);
        this.channel = ch;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        if (this.channel != null) {
            // Unhooking the handler stops calls for a detached engine. Clearing the context makes
            // any late call answer "no_context".
            this.channel.setMethodCallHandler(null);
        }
        this.channel = null;
        this.context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Context ctx = this.context;
        if (ctx == null) {
            result.error("no_context", "Application context unavailable", null);
            return;
        }
        if (call.method == null) {
            result.notImplemented();
            return;
        }

        switch (call.method) {
            case "getSmsDiagnostics": {
                // One row is enough to learn the newest message time. Its "date" has already been
                // normalised to milliseconds by readInboxRows.
                List<Map<String, Object>> topRows = SmsMonitor.queryRecentInbox(ctx, 1);
                long newestDateMs = 0L;
                if (!topRows.isEmpty()) {
                    Object date = topRows.get(0).get("date");
                    newestDateMs = date instanceof Long ? (Long) date : 0L;
                }
                // gapMs is -1 when the inbox is empty or its newest date is 0, so Dart can tell
                // "unknown" from "just now". For example, newest at 1000 ms and now at 61000 ms
                // gives 60000.
                long newestAgoMs = newestDateMs > 0L
                        ? (System.currentTimeMillis() - newestDateMs)
                        : -1L;
                android.content.SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences("scamshield_sms_bridge", Context.MODE_PRIVATE);
                int queueCount = 0;
                // A queue string that fails to parse reports 0 instead of failing the call.
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(prefs.getString("pending_queue", "[]"));
                    queueCount = arr.length();
                } catch (Exception ignored) {}
                Map<String, Object> info = MapsKt.mapOf(
                        kotlin.TuplesKt.to("newestInboxDateMs", newestDateMs),
                        kotlin.TuplesKt.to("gapMs", newestAgoMs),
                        kotlin.TuplesKt.to("queueCount", queueCount),
                        kotlin.TuplesKt.to("nativeMonitorActive", SmsMonitor.nativeMonitorActive),
                        kotlin.TuplesKt.to("inboxChangedAt", prefs.getLong("inbox_changed_at", 0L))
                );
                result.success(info);
                break;
            }
            // Reports the queue length without draining it.
            case "broadcastSmsQueueCount": {
                android.content.SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences("scamshield_sms_bridge", Context.MODE_PRIVATE);
                int count = 0;
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(prefs.getString("pending_queue", "[]"));
                    count = arr.length();
                } catch (Exception ignored) {}
                result.success(count);
                break;
            }
            case "startNativeSmsMonitor": {
                // Starting is idempotent: once the receiver is registered, a second call only
                // logs and still returns true.
                if (SmsMonitor.nativeMonitorActive && SmsMonitor.receiver != null) {
                    Log.d("SmsMonitorController", "already active");
                } else {
                    Context applicationContext = ctx.getApplicationContext();
                    // Each half is registered only if its field is null. A start where only one
                    // half succeeded is completed on retry without registering anything twice.
                    if (SmsMonitor.receiver == null) {
                        SmsReceiver smsReceiver = new SmsReceiver();
                        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                        // Priority 1000 asks to run early among receivers of the ordered
                        // SMS_RECEIVED broadcast.
                        filter.setPriority(1000);
                        try {
                            // Android 13 (API 33) added receiver export flags, so registration
                            // there goes through ReceiverCompat.
                            if (Build.VERSION.SDK_INT >= 33) {
                                ReceiverCompat.registerReceiver(applicationContext, smsReceiver, filter);
                            } else {
                                applicationContext.registerReceiver(smsReceiver, filter);
                            }
                            SmsMonitor.receiver = smsReceiver;
                            Log.i("SmsMonitorController", "dynamic SMS_RECEIVED receiver registered");
                        } catch (Exception e) {
                            Log.e("SmsMonitorController",
                                    "failed to register dynamic receiver: " + e.getMessage());
                        }
                    }
                    if (SmsMonitor.contentObserver == null) {
                        // Observer callbacks are delivered on the main thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        SmsContentObserver contentObserver = new SmsContentObserver(applicationContext, handler);
                        applicationContext.getContentResolver()
                                .registerContentObserver(Uri.parse("content://sms"), true, contentObserver);
                        SmsMonitor.contentObserver = contentObserver;
                        Log.i("SmsMonitorController", "SMS content observer registered");
                    }
                    SmsMonitor.nativeMonitorActive = true;
                    Log.i("SmsMonitorController",
                            "native SMS monitor started (dynamic receiver + content observer)");
                }
                result.success(Boolean.TRUE);
                break;
            }
            case "stopNativeSmsMonitor": {
                // Stopping when inactive does nothing and still returns true.
                if (SmsMonitor.nativeMonitorActive) {
                    Context applicationContext = ctx.getApplicationContext();
                    SmsReceiver smsReceiver = SmsMonitor.receiver;
                    if (smsReceiver != null) {
                        try {
                            applicationContext.unregisterReceiver(smsReceiver);
                            Log.i("SmsMonitorController", "dynamic SMS_RECEIVED receiver unregistered");
                        } catch (Exception e) {
                            Log.w("SmsMonitorController", "unregister dynamic receiver: " + e.getMessage());
                        } finally {
                            SmsMonitor.receiver = null;
                        }
                    }
                    SmsContentObserver contentObserver = SmsMonitor.contentObserver;
                    if (contentObserver != null) {
                        try {
                            applicationContext.getContentResolver().unregisterContentObserver(contentObserver);
                            Log.i("SmsMonitorController", "SMS content observer unregistered");
                        } catch (Exception e) {
                            Log.w("SmsMonitorController", "unregister content observer: " + e.getMessage());
                        } finally {
                            SmsMonitor.contentObserver = null;
                        }
                    }
                    SmsMonitor.nativeMonitorActive = false;
                    Log.i("SmsMonitorController", "native SMS monitor stopped");
                }
                result.success(Boolean.TRUE);
                break;
            }
            case "queryRecentInbox": {
                Integer limitArg = call.argument("limit");
                // A missing "limit" defaults to 100. A negative limit makes queryRecentInbox
                // throw, and that exception leaves this handler.
                int limit = limitArg != null ? limitArg : 100;
                List<Map<String, Object>> rows = SmsMonitor.queryRecentInbox(ctx, limit);
                result.success(rows);
                break;
            }
            case "getLocalTimezone": {
                String tz = java.util.TimeZone.getDefault().getID();
                result.success(tz);
                break;
            }
            case "drainBroadcastSmsQueue": {
                android.content.SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences("scamshield_sms_bridge", Context.MODE_PRIVATE);
                // The queue is cleared even if parsing below fails, so a corrupt string is dropped
                // instead of failing every drain.
                String json = prefs.getString("pending_queue", "[]");
                if (json == null) {
                    json = "[]";
                }
                // Clear queue after reading
                prefs.edit().putString("pending_queue", "[]").commit();

                List<Map<String, Object>> messages = new java.util.ArrayList<>();
                try {
                    // If an item is not an object, the entries converted before it are still
                    // returned. Missing fields become "Unknown", "" and 0.
                    org.json.JSONArray arr = new org.json.JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        org.json.JSONObject obj = arr.getJSONObject(i);
                        messages.add(MapsKt.mapOf(
                                kotlin.TuplesKt.to("sender", obj.optString("sender", "Unknown")),
                                kotlin.TuplesKt.to("body", obj.optString("body", "")),
                                kotlin.TuplesKt.to("dateMs", obj.optLong("dateMs", 0L))
                        ));
                    }
                } catch (Exception e) {
                    android.util.Log.w("SmsBridge", "Failed to drain queue: " + e.getMessage());
                }
                if (!messages.isEmpty()) {
                    android.util.Log.i("SmsBridge", "Draining " + messages.size() + " queued SMS to Flutter");
                }
                result.success(messages);
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
