package app.theme.the.yellow.flowers.starttorain;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Redraws both widgets once, with the battery level of the moment, then stops.
 */
public class WidgetUpdateService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, WidgetUpdateService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The battery state is a sticky broadcast, so no receiver is left registered.
        final Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int percent = BatteryClockWidgetProvider.batteryLevel;
        if (battery != null) {
            final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            percent = level * 100 / scale;
        }
        ClockWidgetProvider.refreshWidget(this);
        BatteryClockWidgetProvider.updateBatteryLevel(this, percent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
