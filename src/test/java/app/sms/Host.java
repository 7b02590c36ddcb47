package app.sms;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** The Dart side for the tests: an engine with the plugin registered, sending calls by channel name. */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final FlutterEngine engine = new FlutterEngine(app);
    final String channel;

    Host() {
        new PluginRegistrant().d(engine);
        channel = plugin().channel.getName();
    }

    DeviceChannelPlugin plugin() {
        return (DeviceChannelPlugin) engine.getPlugins().get(DeviceChannelPlugin.class);
    }

    /** The answer to a call sent by channel name. */
    Object call(String method, Object arguments) {
        return answer(result -> engine.getDartExecutor().send(channel, new MethodCall(method, arguments), result));
    }

    /** What the sender's call answers: its value, "error CODE" or "notImplemented". */
    static Object answer(Consumer<MethodChannel.Result> sender) {
        Object[] answer = new Object[1];
        sender.accept(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    /** The bridge prefs file that holds the queue: the one file that a drain writes. */
    SharedPreferences bridgePrefs() {
        call("drainBroadcastSmsQueue", null);
        String[] files = new File(app.getDataDir(), "shared_prefs").list();
        return app.getSharedPreferences(files[0].replace(".xml", ""), Context.MODE_PRIVATE);
    }
}
