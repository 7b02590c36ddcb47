package example;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.sms.DeviceChannelPlugin;
import app.sms.PluginRegistrant;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Flutter host's part under Robolectric: an engine with the plugin registered, an SMS
 * provider holding a few messages, each channel method sent in turn and one SMS_RECEIVED broadcast.
 * The Flutter prefs that open the capture gate are left unset, so the SMS is not queued.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        new PluginRegistrant().d(engine);
        String channel = ((DeviceChannelPlugin) engine.getPlugins().get(DeviceChannelPlugin.class)).channel.getName();

        Robolectric.setupContentProvider(sms.SmsProvider.class, "sms");
        long now = System.currentTimeMillis() / 1000 * 1000;
        addSms(app, "+15550001", "Your parcel is waiting", now - 3_600_000L);
        addSms(app, "+15550002", "Meeting moved to 3pm", now - 60_000L);
        addSms(app, "+15550003", "Code 1234", (now - 7_200_000L) / 1000);

        send(engine, channel, "getLocalTimezone", null);
        send(engine, channel, "queryRecentInbox", Collections.singletonMap("limit", 10));
        send(engine, channel, "getSmsDiagnostics", null);
        send(engine, channel, "startNativeSmsMonitor", null);

        System.out.println("SMS_RECEIVED from +15550004");
        app.sendBroadcast(smsReceived(smsPdu("+15550004", "You won a prize, reply now", now)));
        addSms(app, "+15550004", "You won a prize, reply now", now);
        shadowOf(Looper.getMainLooper()).idle();

        send(engine, channel, "getSmsDiagnostics", null);
        send(engine, channel, "broadcastSmsQueueCount", null);
        send(engine, channel, "drainBroadcastSmsQueue", null);
        send(engine, channel, "stopNativeSmsMonitor", null);
    }

    static void addSms(Application app, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    static void send(FlutterEngine engine, String channel, String method, Object arguments) {
        engine.getDartExecutor().send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        });
    }

    /** An SMS_RECEIVED broadcast carrying the given 3GPP PDUs, one per part. */
    public static Intent smsReceived(byte[]... pdus) {
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", (Object[]) pdus)
                .putExtra("format", "3gpp");
    }

    /** A GSM SMS-DELIVER PDU from an international sender, UCS-2 body, stamped dateMs (UTC, whole seconds). */
    public static byte[] smsPdu(String sender, String body, long dateMs) {
        String digits = sender.replace("+", "");
        SimpleDateFormat stamp = new SimpleDateFormat("yyMMddHHmmss");
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        String hex = String.format("0004%02X91", digits.length())
                + swapped(digits.length() % 2 == 0 ? digits : digits + "F")
                + "0008" + swapped(stamp.format(new Date(dateMs)) + "00")
                + String.format("%02X", text.length);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i += 2) {
            pdu.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /** Swaps the two semi-octets of each byte, as GSM addresses and timestamps are stored. */
    private static String swapped(String semiOctets) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < semiOctets.length(); i += 2) {
            out.append(semiOctets.charAt(i + 1)).append(semiOctets.charAt(i));
        }
        return out.toString();
    }
}
