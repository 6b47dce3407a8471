/*
 * Tests the clock widget's tap action both ways: with an activity registered for
 * ACTION_SHOW_ALARMS, clicking the redrawn widget starts that intent, and without one IntentUtils
 * gives no PendingIntent.
 */
package app.theme.the.yellow.flowers.starttorain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import util.IntentUtils;

/**
 * The providers build their tap action once per process, so this class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreenAppWidgetManager.class)
public class ClockTapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapOpensTheAlarmsOfAnInstalledClock() {
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "clock";
        clock.activityInfo.name = "clock.Alarms";
        // Registering this ResolveInfo makes resolveActivity find an activity, so IntentUtils
        // returns a PendingIntent instead of null.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), clock);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Binding id 1 lets the shadow's updateAppWidget(ComponentName, RemoteViews) reach this
        // instance, so getViewFor(1) shows what refreshWidget drew.
        shadowOf(widgets).bindAppWidgetId(1, new ComponentName(app, ClockWidgetProvider.class));

        ClockWidgetProvider.refreshWidget(app);
        shadowOf(widgets).getViewFor(1).findViewById(R.id.widget_clock).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started.getAction());
        // The mask keeps only NEW_TASK, so other flags on the intent don't break the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void noClockMeansNoTapAction() {
        // This test registers no activity for the action, so resolveActivity finds none.
        assertNull(IntentUtils.getClockPendingIntent(app));
    }
}
