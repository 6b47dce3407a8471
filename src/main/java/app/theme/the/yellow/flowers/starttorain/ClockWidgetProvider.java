/*
 * Draws a clock face into one cached bitmap and pushes it to every instance of this widget. The
 * face holds hour and minute figures with their labels, the month, the day of month and a weekday
 * name. refreshWidget is the public entry. buildViews sets ClockData's formats, renderBitmap
 * clears the shared bitmap and redraws it through drawContent, and pushUpdate sends the result.
 * The weekday name is a string resource found by reflection from the weekday text. The bitmap,
 * canvas, click intent and sizes are static and shared by all calls in the process, and onDisabled
 * releases the bitmap.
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

import java.lang.reflect.Field;

import util.ClockData;
import util.FontUtils;
import util.IntentUtils;
import util.ScreenUtils;
import util.WidgetScheduler;

public class ClockWidgetProvider extends AppWidgetProvider {
    /**
     * Set after the first buildViews, so the click intent is fetched once per process.
     */
    private static boolean initialized = false;
    private static PendingIntent clickIntent;
    
    // 设备尺寸和计算值
    private static final float baseWidth = ScreenUtils.getScreenWidth() > 1000 
		? 660
		: 550;
    /**
     * Screens wider than 1000 px use 660 × 1140 and others 550 × 950. Both sets keep the same
     * ratio, 1140/660 = 950/550.
     */
    private static final float baseHeight = ScreenUtils.getScreenWidth() > 1000 
		? 1140
		: 950;
    private static final float aspectRatio = baseHeight / baseWidth;
    /**
     * The fraction of a 1080-px reference width that the drawing area takes.
     */
    private static final float scale = baseWidth / 1080f;
    private static final int bitmapWidth = Math.min((int)(ScreenUtils.getScreenWidth() * scale), (int)baseWidth);
    /**
     * For a 720-px screen the small set applies: width (int)(720 × 550/1080) = 366, and height
     * (int)(366 × 1.727…) = 632.
     */
    private static final int bitmapHeight = (int)(bitmapWidth * aspectRatio);
    /**
     * A transparent margin added on each side of the drawing area; every drawn item is offset by
     * it.
     */
    private static final int padding = ScreenUtils.dpToPx(8.0f);
    
    // 缓存日期格式
    private static boolean hour12 = false;
    private static String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    // 缓存 Bitmap
    private static Bitmap bitmap;
    private static Canvas canvas;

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
        // Releasing first means the next render allocates a fresh bitmap.
        releaseBitmaps();
        WidgetScheduler.stop(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }
    
    /**
     * 刷新Widget显示
     */
    public static void refreshWidget(Context context) {
        // Each call redraws the whole face. Only the bitmap, canvas and click intent carry over
        // between calls.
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
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        
        // 更新日期格式
        updateDateFormats(context, forceUpdateFormat);
        
        // 绘制内容
        final Bitmap contentBitmap = renderBitmap(context);
        // The image view receives the shared bitmap that renderBitmap just redrew.
        views.setImageViewBitmap(R.id.widget, contentBitmap);
        
        // 只在初始化时创建点击意图
        if (!initialized) {
            // initialized is set even when the result is null, so a null intent is never fetched
            // again and no click action is set.
            clickIntent = IntentUtils.getClockPendingIntent(context);
            initialized = true;
        }
        
        if (clickIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_clock, clickIntent);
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

        // The day pattern is "dd", so single-digit days print with a leading zero, for example 05.
        ClockData.getInstance().setDateFormat("MMM", "dd", "yyyy");
        ClockData.getInstance().init(context);
        ClockData.getInstance().setWeekdayFormat("EEE");
    }
    
    private static Bitmap renderBitmap(Context context) {
        // 重用 Bitmap 和 Canvas
        if (bitmap == null) {
            // Allocated once at (bitmapWidth + 2 × padding) by (bitmapHeight + 2 × padding) and
            // reused afterwards.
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
        
        // Draws onto the canvas that wraps the just-erased bitmap.
        drawContent(context);
        
        return bitmap;
    }

    private static void drawContent(Context context) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // The background is decoded from resources on every draw.
        final Bitmap originalClockBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_1);
        
        final Matrix matrix = new Matrix();
        // A scale of 1 leaves the copy at the decoded size.
        matrix.postScale(1.0f, 1.0f);
        final int startX = 0;
        final int startY = 0;
        Bitmap resizedBackground = Bitmap.createBitmap(originalClockBackground, startX, startY, originalClockBackground.getWidth(), originalClockBackground.getHeight(), matrix, true);


        final int resizedWidth = resizedBackground.getWidth();
        final int resizedHeight = resizedBackground.getHeight();
        // Centers the background. For example, bitmapWidth 660 and a 600-px background give
        // padding + 30.
        final int backgroundLeft = padding + ((bitmapWidth - resizedWidth) / 2);
        final int backgroundTop = padding + ((bitmapHeight - resizedHeight) / 2);

        // 绘制背景
        canvas.drawBitmap(resizedBackground, backgroundLeft, backgroundTop, paint);	

        // 获取所有需要显示的值
        ClockData.getInstance().update();
        // update() runs just above, so these getters see the current time.
        final String hours = ClockData.getInstance().getHour();
        final String minutes = ClockData.getInstance().getMinute();
        final String date = ClockData.getInstance().getDayOfMonth();
        String month = ClockData.getInstance().getMonth();
        final String day = ClockData.getInstance().getDayOfWeek();
        ClockData.getInstance().getYear();

        // Stays empty if the lookup below fails, which hides the whole date block.
        String displayDay = "";
        
        // 按名称查找星期的字符串资源
        try {
            // The field name is built from the weekday text, so "Mon" looks up num_Mon. Text with
            // no matching field throws NoSuchFieldException.
            Field f = R.string.class.getField("num_" + day);
            // The field is static, so get takes no instance.
            int stringId = (int) f.get(null);
            // Resolves the id to the localized weekday text shown on the face.
            displayDay = context.getResources().getString(stringId);

        } catch (NoSuchFieldException e) {
            // Each error is only printed, and drawing continues with displayDay empty.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        
        Rect bounds = new Rect(); // 获取文字的边界

        // 设置 TextPaint
        paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.time_font_type)));

        // 绘制时间
        if (!TextUtils.isEmpty(hours) && !TextUtils.isEmpty(minutes)) {
            // Hours end at 48% of the width and minutes start at 52%, leaving a 4% gap centered on
            // the face. For example, width 600 gives x values of 288 and 312.
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(context.getResources().getDimension(R.dimen.time_font_size));
            paint.setColor(context.getResources().getColor(R.color.hour_font_color));
            paint.getTextBounds(hours, 0, hours.length(), bounds);
            int tx = (int)(resizedWidth*48/100f) + backgroundLeft;
            // drawText takes the baseline, so adding the text height puts the top of the figures
            // near 10% of the height.
            int ty = (int)(resizedHeight*10/100f) + backgroundTop + bounds.height();
            canvas.drawText(hours, tx, ty, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(context.getResources().getColor(R.color.min_font_color));
            paint.getTextBounds(minutes, 0, minutes.length(), bounds);
            int minuteTx = (int)(resizedWidth*52/100f) + backgroundLeft;
            int minuteTy = (int)(resizedHeight*10/100f) + backgroundTop + bounds.height();
            canvas.drawText(minutes, minuteTx, minuteTy, paint);

            // The labels sit under the figures at 35% of the height, with the same 48/52 split and
            // the two colours swapped.
            String bottomTextHour = context.getString(R.string.Hours);
            bottomTextHour = bottomTextHour.toUpperCase();
            // The labels use their own smaller size; the minute label keeps this size.
            paint.setTextSize(context.getResources().getDimension(R.dimen.text_font_size));
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(context.getResources().getColor(R.color.min_font_color));
            paint.getTextBounds(bottomTextHour, 0, bottomTextHour.length(), bounds);
            tx = (int)(resizedWidth*48/100f) + backgroundLeft;
            ty = (int)(resizedHeight*35/100f) + backgroundTop + bounds.height();
            canvas.drawText(bottomTextHour, tx, ty, paint);

            String bottomTextMin = context.getString(R.string.Mins);
            bottomTextMin = bottomTextMin.toUpperCase();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(context.getResources().getColor(R.color.hour_font_color));
            paint.getTextBounds(bottomTextMin, 0, bottomTextMin.length(), bounds);
            minuteTx = (int)(resizedWidth*52/100f) + backgroundLeft;
            minuteTy = (int)(resizedHeight*35/100f) + backgroundTop + bounds.height();
            canvas.drawText(bottomTextMin, minuteTx, minuteTy, paint);
        }
        
        // 绘制日期
        if (!TextUtils.isEmpty(displayDay) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(date)) {
            month = month.toUpperCase();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size));
            paint.setColor(context.getResources().getColor(R.color.min_font_color));
            paint.getTextBounds(month, 0, month.length(), bounds);
            // With CENTER alignment, x is the text's midpoint. For example, width 600 and "JAN"
            // give 298 plus backgroundLeft.
            int tx = ((resizedWidth - month.length()) / 2) + backgroundLeft;
            // drawText takes the baseline, so the month's top lands near 45% of the height.
            int ty = (int)(resizedHeight*45/100f) + backgroundTop + bounds.height();
            canvas.drawText(month, tx, ty, paint);

            paint.setColor(context.getResources().getColor(R.color.hour_font_color));
            paint.getTextBounds(date, 0, date.length(), bounds);
            // The date keeps date_font_size from the month and is drawn at 60% of the height.
            tx = ((resizedWidth - date.length()) / 2) + backgroundLeft;
            ty = (int)(resizedHeight*60/100f) + backgroundTop + bounds.height();
            canvas.drawText(date, tx, ty, paint);

            displayDay = displayDay.toUpperCase();
            // The weekday gets its own size and is drawn at 80% of the height.
            paint.setTextSize(context.getResources().getDimension(R.dimen.day_font_size));
            paint.setColor(context.getResources().getColor(R.color.min_font_color));
            paint.getTextBounds(displayDay, 0, displayDay.length(), bounds);
            tx = ((resizedWidth - displayDay.length()) / 2) + backgroundLeft;
            ty = (int)(resizedHeight*80/100f) + backgroundTop + bounds.height();
            canvas.drawText(displayDay, tx, ty, paint);
        }
    }

    private static void pushUpdate(Context context, RemoteViews views) {
        // Targets every instance of this provider, so all of them receive the same views.
        ComponentName myWidget = new ComponentName(context, ClockWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, views);
    }

}
