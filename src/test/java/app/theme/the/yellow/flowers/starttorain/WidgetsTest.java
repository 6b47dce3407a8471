/*
 * Robolectric tests that drive the providers the way the system does: place a widget by broadcast,
 * run the service it starts, then read the bitmap shown in its ImageView. NATIVE graphics mode
 * draws real pixels, so the checks can look for the font colours. Further tests check the battery
 * percentage, the minute alarm set and cancelled by ENABLED and DISABLED broadcasts, and the hour
 * under both system time settings. ClockData and BatteryClockWidgetProvider.batteryLevel are
 * static, so their values are shared with the code under test.
 */
package app.theme.the.yellow.flowers.starttorain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.TimeZone;

import util.ClockData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreenAppWidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    /** Places one widget as a home screen does: binds an id, then sends APPWIDGET_UPDATE. */
    private int place(Class<?> provider, int id) {
        ComponentName component = new ComponentName(app, provider);
        shadowOf(widgets).bindAppWidgetId(id, component);
        // The explicit component sends the update to this provider only.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Robolectric delivers the broadcast on the main looper, so it must run before the widget
        // has any views to read.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Runs the service that the providers asked for, as Android would. */
    private WidgetUpdateService runStartedService() {
        // Takes the oldest queued start off the queue, so each call runs the next one; null means
        // no start was requested.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 go to onStartCommand, which stops the service with that id.
        return Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1).get();
    }

    private void setBattery(int level, int scale) {
        // Sticky, so the service's registerReceiver with a null receiver gets this intent back.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    private Bitmap shownBitmap(int id, int imageId) {
        ImageView image = shadowOf(widgets).getViewFor(id).findViewById(imageId);
        // The copy is a separate ARGB_8888 bitmap: getPixel returns exact colour ints, and a later
        // redraw of the widget can't change it.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Scans every column of each row from fromY down and returns at the first exact match; a fromY
     * at or past the height finds nothing.
     */
    private static boolean hasColor(Bitmap bitmap, int color, int fromY) {
        for (int y = fromY; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void placedClockWidgetShowsTimeAndDate() {
        int id = place(ClockWidgetProvider.class, 1);
        runStartedService();

        Bitmap shown = shownBitmap(id, R.id.widget);
        // 660 by 1140 at 1080 px, with 8 dp (24 px) padding on every side.
        assertEquals(708, shown.getWidth());
        assertEquals(1188, shown.getHeight());
        assertTrue(hasColor(shown, app.getColor(R.color.hour_font_color), 0));
        assertTrue(hasColor(shown, app.getColor(R.color.min_font_color), 0));
        // The weekday's full name is the only text below three quarters of the background.
        assertTrue(hasColor(shown, app.getColor(R.color.min_font_color), 74 + 780));
    }

    @Test
    public void batteryWidgetDrawsTheBatteryLevel() {
        int id = place(BatteryClockWidgetProvider.class, 2);
        setBattery(20, 100);
        runStartedService();
        Bitmap low = shownBitmap(id, R.id.widget_2);
        // 480 wide and 780 high, plus 24 px padding on each side, 48 in all, as in the clock test.
        assertEquals(480 + 48, low.getWidth());
        assertEquals(780 + 48, low.getHeight());
        assertTrue(hasColor(low, app.getColor(R.color.hour_font_color), 0));
        assertTrue(hasColor(low, app.getColor(R.color.min_font_color), 0));

        setBattery(90, 100);
        WidgetUpdateService.start(app);
        runStartedService();
        // Compares with the copy taken at 20 percent, so a redraw at 90 must change pixels.
        assertFalse(low.sameAs(shownBitmap(id, R.id.widget_2)));
    }

    @Test
    public void serviceReadsTheStickyBatteryLevelAndStops() {
        // The service computes 30 * 100 / 50 = 60.
        setBattery(30, 50);
        WidgetUpdateService.start(app);
        WidgetUpdateService service = runStartedService();

        assertEquals(60, BatteryClockWidgetProvider.batteryLevel);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void enablingSchedulesTheMinuteAlarmAndDisablingCancelsIt() {
        ComponentName clock = new ComponentName(app, ClockWidgetProvider.class);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(clock));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(60_000L, alarm.interval);
        // A whole-minute time, as WidgetScheduler rounds the start down to second zero.
        assertEquals(0, alarm.triggerAtTime % 60_000L);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(WidgetUpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(clock));
        shadowOf(Looper.getMainLooper()).idle();
        // The DISABLED broadcast must cancel the alarm, leaving none.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void hourFollowsTheSystem24HourSetting() {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now afternoon, so that "HH" and "hh" give different hours.
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // If it is 09:00 UTC, offset is 6 and the zone GMT+6; at 02:00 UTC, offset 13 exceeds 12,
        // so the zone is GMT-11 and local time is 15:00 the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
        try {
            ShadowSettings.set24HourTimeFormat(true);
            ClockWidgetProvider.refreshWidget(app);
            // Read now, since the next redraw overwrites the shared value.
            int hour24 = Integer.parseInt(ClockData.getInstance().getHour());
            ShadowSettings.set24HourTimeFormat(false);
            // The battery redraw must format the hour again under the 12-hour setting, giving
            // "03".
            BatteryClockWidgetProvider.updateBatteryLevel(app, 50);
            assertEquals(15, hour24);
            assertEquals("03", ClockData.getInstance().getHour());
        } finally {
            // Restores the zone, which is JVM-wide, so later tests see the usual one.
            TimeZone.setDefault(zone);
        }
    }
}
