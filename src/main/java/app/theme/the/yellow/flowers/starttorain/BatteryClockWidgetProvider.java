/*
 * Draws a clock face into one cached bitmap and pushes it to every instance of this widget. The
 * face holds the time, the date, a divider image and the battery percentage. updateBatteryLevel is
 * the public entry: it stores a level, rebuilds the views through buildViews and sends them with
 * pushUpdate. buildViews sets ClockData's formats before rendering, so the strings read in
 * drawContent follow the device's 12- or 24-hour setting. The bitmap, canvas, click intent and
 * size constants are static, so all calls in the process share them. onDisabled drops the bitmap
 * when the last widget is removed.
 */
package app.theme.the.yellow.flowers.starttorain;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import util.ClockData;
import util.FontUtils;
import util.IntentUtils;
import util.ScreenUtils;
import util.WidgetScheduler;

public class BatteryClockWidgetProvider extends AppWidgetProvider {
    /**
     * Set after the first buildViews, so the click intent is fetched once per process.
     */
    private static boolean initialized = false;
    private static PendingIntent clickIntent;
    
   	// 设备尺寸和计算值
    private static final float baseWidth = ScreenUtils.getScreenWidth() > 1000 
		? 480
		: 400;
    /**
     * Screens wider than 1000 px take the larger size set, as baseWidth does. Both values are
     * fixed once at class load, so later screen changes don't resize the bitmap.
     */
    private static final float baseHeight = ScreenUtils.getScreenWidth() > 1000 
		? 780
		: 650;
    /**
     * Both size sets keep the same ratio: 780/480 and 650/400 are both 1.625.
     */
    private static final float aspectRatio = baseHeight / baseWidth;
    /**
     * The fraction of a 1080-px reference width that the drawing area takes; bitmapWidth applies
     * it to the real screen width.
     */
    private static final float scale = baseWidth / 1080f;
    /**
     * The computed width is capped at baseWidth. On a 1080-px screen the scale is 480/1080,
     * giving bitmapWidth 480 and bitmapHeight 780.
     */
    private static final int bitmapWidth = Math.min((int)(ScreenUtils.getScreenWidth() * scale), (int)baseWidth);
    /**
     * For a 720-px screen the small set applies: width (int)(720 × 400/1080) = 266, and height
     * (int)(266 × 1.625) = (int)432.25 = 432.
     */
    private static final int bitmapHeight = (int)(bitmapWidth * aspectRatio);
    /**
     * A transparent margin added on each side of the drawing area in renderBitmap; every drawn
     * item is offset by it as well.
     */
    private static final int padding = ScreenUtils.dpToPx(8.0f);
    
    // 缓存日期格式
    private static boolean hour12 = false;
    private static String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    // 缓存 Bitmap
    private static Bitmap bitmap;
    private static Canvas canvas;
    
    /**
     * The last level passed to updateBatteryLevel; drawContent prints it followed by a percent
     * sign.
     */
    public static int batteryLevel;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rendering is handed to WidgetUpdateService; this callback draws nothing itself.
        WidgetUpdateService.start(context);
    }
    
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed; onDisabled stops the same scheduler.
        WidgetScheduler.start(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Dropping the cached bitmap means the next render allocates a fresh one.
        releaseBitmaps();
        WidgetScheduler.stop(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }
    
    // 更新电池电量并刷新Widget
    public static void updateBatteryLevel(Context context, int level) {
        // Stored before building so that drawContent reads the new value.
        batteryLevel = level;
        final RemoteViews views = createViews(context);
        pushUpdate(context, views);
    }
    
    private static void releaseBitmaps() {
        // The recycled check keeps recycle from running twice; nulling the field makes
        // renderBitmap allocate again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (canvas != null) {
            // The canvas wraps the old bitmap, so it is cleared too; otherwise later draws would
            // target the recycled one.
            canvas = null;
        }
    }
    
    private static RemoteViews buildViews(Context context, boolean forceUpdateFormat) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main_2);
        
        // Formats must be set before rendering because drawContent reads the ClockData strings
        // they shape.
        updateDateFormats(context, forceUpdateFormat);
        
        // 绘制主内容
        final Bitmap contentBitmap = renderBitmap(context);
        views.setImageViewBitmap(R.id.widget_2, contentBitmap);
        
        // initialized is set even when the result is null. A null intent is then never fetched
        // again, and the widget gets no click action.
        if (!initialized) {
            clickIntent = IntentUtils.getClockPendingIntent(context);
            initialized = true;
        }
        
        if (clickIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_clock_2, clickIntent);
        }
        
        return views;
    }
    
    private static RemoteViews createViews(Context context) {
        return buildViews(context, false);
    }

    private static void updateDateFormats(Context context, boolean forceUpdateFormat) {
        // Checked on every build, so a change to the 12/24-hour setting shows on the next refresh.
        if (DateFormat.is24HourFormat(context)) {
            ClockData.getInstance().setTimeFormat("HH", "mm");
            hour12 = false;
        } else {
            ClockData.getInstance().setTimeFormat("hh", "mm");
            hour12 = true;
        }

        // The patterns give a short month name, a day without padding and a four-digit year. init
        // runs only after the time and date formats are set.
        ClockData.getInstance().setDateFormat("MMM", "d", "yyyy");
        ClockData.getInstance().init(context);
        ClockData.getInstance().setWeekdayFormat("EEE");
    }
    
    private static Bitmap renderBitmap(Context context) {
        // 重用 Bitmap 和 Canvas
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(
                bitmapWidth + (padding * 2), 
                bitmapHeight + (padding * 2), 
                Bitmap.Config.ARGB_8888
            );
        }
        if (canvas == null) {
            canvas = new Canvas(bitmap);
        }
        
        // 清除内容而不是重新创建
        bitmap.eraseColor(Color.TRANSPARENT);
        
        drawContent(context);
        
        return bitmap;
    }

    private static void drawContent(Context context) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // Both images are decoded from resources on every draw.
        final Bitmap originalClockBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_2);
        final Bitmap dashLine = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget2_font);
        
        final Matrix matrix = new Matrix();
        // A scale of 1 leaves the copy at the decoded size, so resizedWidth and resizedHeight
        // equal the resource's pixel size.
        matrix.postScale(1.0f, 1.0f);
        final int startX = 0;
        final int startY = 0;
        Bitmap resizedBackground = Bitmap.createBitmap(originalClockBackground, startX, startY, originalClockBackground.getWidth(), originalClockBackground.getHeight(), matrix, true);


        final int resizedWidth = resizedBackground.getWidth();
        final int resizedHeight = resizedBackground.getHeight();
        // Centers the background in the drawing area. For example, bitmapWidth 480 and a 400-px
        // background give padding + 40.
        final int backgroundLeft = padding + ((bitmapWidth - resizedWidth) / 2);
        final int backgroundTop = padding + ((bitmapHeight - resizedHeight) / 2);

        // 绘制背景
        canvas.drawBitmap(resizedBackground, backgroundLeft, backgroundTop, paint);

        // The divider is centered horizontally, with its top at half the background height.
        int tx = (resizedWidth - dashLine.getWidth()) / 2;
        int ty = (int)(resizedHeight*50/100f);
        canvas.drawBitmap(dashLine, tx + backgroundLeft, ty + backgroundTop, paint);

        // 获取所有需要显示的值
        ClockData.getInstance().update();
        final String hours = ClockData.getInstance().getHour();
        final String minutes = ClockData.getInstance().getMinute();
        final String date = ClockData.getInstance().getDayOfMonth();
        String month = ClockData.getInstance().getMonth();
        final String day = ClockData.getInstance().getDayOfWeek();
        String year = ClockData.getInstance().getYear();
        
        Rect bounds = new Rect(); // 获取文字的边界

        // 设置 TextPaint
        paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.time_font_type_3)));

        // 绘制时间
        if (!TextUtils.isEmpty(hours) && !TextUtils.isEmpty(minutes)) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.hour_font_size_2));
            paint.setColor(context.getResources().getColor(R.color.hour_font_color));
            paint.getTextBounds(hours, 0, hours.length(), bounds);
            // With CENTER alignment, x is the text's midpoint. For example, width 400 and "09"
            // give (400 − 2) / 2 = 199 plus backgroundLeft.
            tx = ((resizedWidth - hours.length()) / 2) + backgroundLeft;
            // drawText takes the baseline, so adding the text height puts the top of the hours
            // near 5% of the background height.
            ty = (int)(resizedHeight*5/100f) + backgroundTop + bounds.height();
            canvas.drawText(hours, tx, ty, paint);
            paint.setTextSize(context.getResources().getDimension(R.dimen.min_font_size_2));
            paint.getTextBounds(minutes, 0, minutes.length(), bounds);
            tx = ((resizedWidth - minutes.length()) / 2) + backgroundLeft;
            ty = (int)(resizedHeight*52/100f) + backgroundTop + bounds.height();
            canvas.drawText(minutes, tx, ty, paint);
        }	
        
        // 绘制日期
        if (!TextUtils.isEmpty(day) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(date) && !TextUtils.isEmpty(year)) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size_2));
            paint.setColor(context.getResources().getColor(R.color.hour_font_color));
            paint.getTextBounds(date, 0, date.length(), bounds);
            // This is half of 6% of the width, which is 3%. For example, width 400 gives 24 / 2 =
            // 12.
            tx = ((int)(resizedWidth*6/100f)) / 2 + backgroundLeft;
            // Date, month and weekday share one baseline offset from 72% of the height; left
            // alignment lets each start at its own fraction of the width.
            ty = (int)(resizedHeight*72/100f) + backgroundTop + bounds.height();
            canvas.drawText(date, tx, ty, paint);

            month = month.toUpperCase();
            paint.setColor(context.getResources().getColor(R.color.min_font_color));
            paint.getTextBounds(month, 0, month.length(), bounds);
            tx = (int)(resizedWidth*50/100f) + backgroundLeft;
            ty = (int)(resizedHeight*72/100f) + backgroundTop + bounds.height();
            canvas.drawText(month, tx, ty, paint);

            paint.setColor(context.getResources().getColor(R.color.hour_font_color));
            paint.getTextBounds(day, 0, day.length(), bounds);
            tx = (int)(resizedWidth*79/100f) + backgroundLeft;
            ty = (int)(resizedHeight*72/100f) + backgroundTop + bounds.height();
            canvas.drawText(day, tx, ty, paint);

            // Upper-casing leaves a numeric year unchanged.
            year = year.toUpperCase();
            paint.getTextBounds(year, 0, year.length(), bounds);
            tx = (int)(resizedWidth*55/100f) + backgroundLeft;
            ty = (int)(resizedHeight*90/100f) + backgroundTop + bounds.height();
            canvas.drawText(year, tx, ty, paint);
        }
        paint.setColor(context.getResources().getColor(R.color.min_font_color));
        paint.setTextSize(context.getResources().getDimension(R.dimen.battery_size_2));
        paint.setTextAlign(Paint.Align.LEFT);
        // For example, level 85 prints "85%" from 10% across and 90% down, on the same row as the
        // year.
        String bText = batteryLevel + "%";
        paint.getTextBounds(bText, 0, bText.length(), bounds);
        tx = (int)(resizedWidth*10/100f) + backgroundLeft;
        ty = (int)(resizedHeight*90/100f) + backgroundTop + bounds.height();
        canvas.drawText(bText, tx, ty, paint);
        
    }

    private static void pushUpdate(Context context, RemoteViews views) {
        // Targets every instance of this provider, so all of them receive the same views.
        ComponentName myWidget = new ComponentName(context, BatteryClockWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, views);
    }

}
