/*
 * Horizontal meter: a dark rounded track with a fill whose width is proportional to a level from 0
 * to 1, turning red above 0.75.
 */
package ru.melvarex.boltun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class LevelMeterView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;

    LevelMeterView(Context context) {
        super(context);
    }

    void setLevel(float value) {
        // Clamps the value, e.g. 1.3 becomes 1 and -0.2 becomes 0.
        level = Math.max(0, Math.min(1, value));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() * 0.22f;
        paint.setColor(Color.rgb(31, 43, 51));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        // Exactly 0.75 stays teal; 0.8 turns red.
        paint.setColor(level > 0.75f ? Color.rgb(219, 78, 68) : Color.rgb(50, 182, 166));
        // At level 0 the fill has zero width, so only the track shows.
        canvas.drawRoundRect(0, 0, getWidth() * level, getHeight(), radius, radius, paint);
    }
}
