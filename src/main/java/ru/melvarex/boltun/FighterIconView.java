/*
 * Shows one fighter icon centred in the view, with an outline ring that becomes thicker and teal
 * when selected. Drawing is done in a software layer.
 */
package ru.melvarex.boltun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class FighterIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int iconIndex;
    private boolean active;

    FighterIconView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setIcon(int index, boolean selected) {
        // Uses the same clamp as the renderer.
        iconIndex = Math.max(0, Math.min(FighterIconRenderer.ICON_COUNT - 1, index));
        active = selected;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The icon radius is 44% of the smaller side, leaving a 6% margin on each side for the
        // ring.
        float radius = Math.min(getWidth(), getHeight()) * 0.44f;
        FighterIconRenderer.draw(canvas, iconIndex, cx, cy, radius, paint);
        // The same paint was left in fill style by the renderer, so it is switched to stroke for
        // the ring.
        paint.setStyle(Paint.Style.STROKE);
        // Widths are in dp, converted to pixels with the screen density.
        paint.setStrokeWidth((active ? 2.2f : 1f) * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(active ? Color.rgb(66, 226, 201) : Color.rgb(50, 70, 74));
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
