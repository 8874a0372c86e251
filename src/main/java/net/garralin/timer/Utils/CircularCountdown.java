/*
 * Custom view that draws a countdown ring: a full track circle, an arc growing clockwise from
 * twelve o'clock by the fraction in progress, a small knob at the arc's end and the remaining time
 * as centred text. onDraw reads the public fields progress and remainingMillis each time it runs.
 * Colours and background come from the theme stored in preferences, and setTransparency switches
 * to the translucent variant.
 */
package net.garralin.timer.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

import net.garralin.timer.R;

public class CircularCountdown extends View {
    private Paint progressPaint;
    private Paint trackPaint;
    private Paint textPaint;
    private float textOffset;
    /**
     * Fraction of the circle to fill: 0 draws no arc and puts the knob at the top, 0.5 fills half
     * the ring and puts it at the bottom.
     */
    public double progress;
    private float knobRadius;
    private RectF oval;
    private float radius;
    /**
     * May be negative; formatTime then shows a leading minus.
     */
    public long remainingMillis = 0;

    public CircularCountdown(Context context) {
        super(context);
        init();
    }

    public CircularCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularCountdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shows only the two largest units: hours:minutes when hours are non-zero, else
     * minutes:seconds, else seconds alone. For example 3725000 ms is 3725 s, that is 1 h 2 min 5
     * s, shown as " 1:02"; -65000 ms shows "-1:05". Division truncates toward zero, so -500 ms
     * shows " 0". Hours wrap at 100.
     */
    private String formatTime(long millis) {
        long totalSeconds = millis / 1000;
        int sign = 1;
        if (totalSeconds < 0) {
            sign = -1;
            totalSeconds *= -1;
        }

        int seconds = (int) totalSeconds % 60;
        int minutes = (int) (totalSeconds / 60) % 60;
        int hours = (int) (totalSeconds / 60 / 60) % 100;

        // Only the leading non-zero unit carries the minus sign
        if (sign < 0) {
            if (hours > 0) {
                hours = sign * hours;
            } else if (minutes > 0) {
                minutes = sign * minutes;
            } else if (seconds > 0) {
                seconds = sign * seconds;
            }
        }

        if (hours != 0) {
            return String.format(Locale.KOREA, "%2d:%02d", hours, minutes);
        } else if (minutes != 0) {
            return String.format(Locale.KOREA, "%2d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.KOREA, "%2d", seconds);
        }
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        oval = new RectF();
        // The ring radius is half the widget dimension less a 5 dp margin, while knobRadius below
        // is in raw pixels and not scaled by density.
        radius = getResources().getDimension(R.dimen.widget_size) * 0.5f - 5 * metrics.density;
        knobRadius = 10;

        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(2 * metrics.density);
        trackPaint.setStrokeCap(Paint.Cap.SQUARE);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(2 * metrics.density);
        progressPaint.setStrokeCap(Paint.Cap.SQUARE);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
        textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // drawText positions by baseline, so moving down by half the text height minus the descent
        // centres the glyphs vertically on barY.
        textOffset = (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent();

        // Must come after the paints are created, because applyTheme sets their colours.
        setTransparency(false);
    }

    /**
     * Translucent mode uses the same track and progress colours with an added alpha byte. A theme
     * id other than the sea and star buttons falls back to summer in both modes.
     */
    public void applyTheme(boolean transparency, int selTheme) {
        int resText;
        int bgResId;
        if (transparency) {
            trackPaint.setColor(Color.parseColor("#AFDDDDDD"));
            progressPaint.setColor(Color.parseColor("#AF00A9FF"));

            switch (selTheme) {
                case R.id.rbSea:
                    resText = R.color.colorThemeSeaText;
                    bgResId = R.drawable.widget_background_sea_tr;
                    break;
                case R.id.rbStar:
                    resText = R.color.colorThemeStarText;
                    bgResId = R.drawable.widget_background_star_tr;
                    break;
                default:
                    resText = R.color.colorThemeSummerText;
                    bgResId = R.drawable.widget_background_summer_tr;
                    break;
            }
        } else {
            trackPaint.setColor(Color.parseColor("#DDDDDD"));
            progressPaint.setColor(Color.parseColor("#00A9FF"));

            switch (selTheme) {
                case R.id.rbSea:
                    resText = R.color.colorThemeSeaText;
                    bgResId = R.drawable.widget_background_sea;
                    break;
                case R.id.rbStar:
                    resText = R.color.colorThemeStarText;
                    bgResId = R.drawable.widget_background_star;
                    break;
                default:
                    resText = R.color.colorThemeSummerText;
                    bgResId = R.drawable.widget_background_summer;
                    break;
            }
        }

        textPaint.setColor(ContextCompat.getColor(getContext(), resText));
        setBackgroundResource(bgResId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int barX = canvas.getWidth() / 2;
        int barY = canvas.getHeight() / 2;

        oval.set(barX - radius, barY - radius, barX + radius, barY + radius);

        canvas.drawCircle(barX, barY, radius, trackPaint);
        // The arc starts at -90 degrees, which is twelve o'clock, and sweeps clockwise by progress
        // times 360.
        canvas.drawArc(oval, -90, (float) (progress * 360), false, progressPaint);
        canvas.drawText(formatTime(remainingMillis), barX, barY + textOffset, textPaint);
        // Using sin for x and minus cos for y puts progress 0 at the top and 0.25 at the right,
        // matching the arc's end. The knob uses the stroke paint, so it is drawn as a ring.
        canvas.drawCircle(
                (float) (barX + Math.sin(progress * 2 * Math.PI) * radius),
                (float) (barY - Math.cos(progress * 2 * Math.PI) * radius), knobRadius, progressPaint);
    }

    public void setTransparency(boolean transparency) {
        SharedPreferences prefs = CommFuncs.getPrefs(getContext());
        // The theme falls back to the summer button id when none is stored.
        int selTheme = prefs.getInt("index_theme", R.id.rbSummer);

        applyTheme(transparency, selTheme);
    }
}
