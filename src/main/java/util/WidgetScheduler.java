/*
 * Schedules a repeating alarm whose PendingIntent starts WidgetUpdateService. start and stop build
 * equal PendingIntents (same component, request code 0), so stop cancels what start set, and a
 * second start replaces the earlier alarm instead of adding one.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.theme.the.yellow.flowers.starttorain.WidgetUpdateService;

/**
 * Starts WidgetUpdateService at the start of every minute, so that the widgets are redrawn.
 */
public class WidgetScheduler {
    private static final long INTERVAL = 60 * 1000L;

    public static void start(Context context) {
        // 从下一分钟开始
        final Calendar next = Calendar.getInstance();
        // At 10:41:37.250 this gives 10:42:37.250; the two set calls below then make it
        // 10:42:00.000.
        next.add(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // RTC does not wake the device, so a sleeping device gets the update on waking.
        getAlarmManager(context).setRepeating(AlarmManager.RTC, next.getTimeInMillis(), INTERVAL, getUpdateIntent(context));
    }

    public static void stop(Context context) {
        getAlarmManager(context).cancel(getUpdateIntent(context));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getUpdateIntent(Context context) {
        final Intent intent = new Intent(context, WidgetUpdateService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
