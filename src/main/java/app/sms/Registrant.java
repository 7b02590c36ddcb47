package app.sms;

import L2.c_2;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * A plugin registrant; d adds the app's plugins to an engine.
 */
public interface Registrant {

    void a();

    void b();

    void c(c_2 unused);

    void d(FlutterEngine engine);

    void e();
}
