package app.sms;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * Only d does work: it adds the device plugin to the engine once.
 */
public final class PluginRegistrant implements Registrant {

    @Override
    public void a() {}

    @Override
    public void b() {}

    @Override
    public void c(L2.c_2 unused) {}

    @Override
    public void d(FlutterEngine engine) {
        PluginRegistry reg = engine.getPlugins();
        // The has check keeps a repeated d call from adding a second instance.
        if (!reg.has(DeviceChannelPlugin.class)) {
            reg.add(new DeviceChannelPlugin());
        }
    }

    @Override
    public void e() {}
}
