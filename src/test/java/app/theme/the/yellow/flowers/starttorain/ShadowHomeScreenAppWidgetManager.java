package app.theme.the.yellow.flowers.starttorain;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test shadow: Robolectric's AppWidgetManager lacks updateAppWidget(ComponentName, RemoteViews).
 * As the system does, it updates every placed instance of that provider.
 */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreenAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
