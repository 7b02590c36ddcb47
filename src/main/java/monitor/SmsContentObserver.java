package monitor;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import app.sms.SmsMonitor;

/**
 * Watches content://sms and records the time of each change as the inbox change time.
 */
public final class SmsContentObserver extends ContentObserver {

    private final Context context;

    public SmsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        SmsMonitor.recordInboxChange(context);
    }
}
