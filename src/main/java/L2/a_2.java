package L2;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * A plugin registrant; d adds the app's plugins to an engine.
 */
public interface a_2 {

    void a();

    void b();

    void c(c_2 unused);

    void d(FlutterEngine engine);

    void e();
}
