/*
 * Draws one of ten fixed avatar icons into a circle on an Android Canvas. Each index selects
 * colours and layout from parallel tables laid out on a 36x36 design grid. draw() clips to the
 * circle, maps the grid onto it, then paints a background, a rotated body shape and a face with
 * eyes and a mouth. Out-of-range indices are clamped, not rejected. The canvas is restored on
 * return, but the paint keeps the last colour and FILL style.
 */
package ru.melvarex.boltun;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class FighterIconRenderer {
    /**
     * Also the length of every per-index table below, and the bound other classes clamp icon
     * indices to.
     */
    static final int ICON_COUNT = 10;

    private FighterIconRenderer() {}

    private static final int[] BACKGROUNDS = {
        rgb(0x38c4b0), rgb(0x16343a), rgb(0x071113), rgb(0xd65a52),
        rgb(0xe3b24f), rgb(0x38c4b0), rgb(0x16343a), rgb(0x071113),
        rgb(0xd65a52), rgb(0x38c4b0)
    };

    private static final int[] SHAPES = {
        rgb(0xd65a52), rgb(0xe3b24f), rgb(0x38c4b0), rgb(0x16343a),
        rgb(0x071113), rgb(0xd65a52), rgb(0xe3b24f), rgb(0x38c4b0),
        rgb(0x16343a), rgb(0xd65a52)
    };

    private static final int[] FACES = {
        Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE,
        Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK,
        Color.WHITE, Color.WHITE
    };

    /**
     * Also returned by color() as the icon's accent tint.
     */
    private static final int[] ACCENTS = {
        rgb(0xd65a52), rgb(0xe3b24f), rgb(0x38c4b0), rgb(0xd65a52),
        rgb(0xe3b24f), rgb(0xd65a52), rgb(0xe3b24f), rgb(0x38c4b0),
        rgb(0xd65a52), rgb(0xd65a52)
    };

    /**
     * The body shape is shifted by these grid units, rotated in degrees about the grid centre,
     * then scaled.
     */
    private static final float[] SHAPE_X = {0,1,2,3,4,9,8,7,6,8};
    private static final float[] SHAPE_Y = {8,7,6,5,4,-5,-4,-3,-2,0};
    private static final float[] SHAPE_ANGLE = {224,223,222,221,220,219,218,217,216,194};
    private static final float[] SHAPE_SCALE = {1.2f,1.1f,1.0f,1.2f,1.1f,1.0f,1.2f,1.1f,1.0f,1.2f};

    /**
     * The face layer is shifted and rotated about the grid centre, independently of the body
     * shape.
     */
    private static final float[] FACE_X = {0,-7,-6,-5,-4,4.5f,4,3.5f,0,4};
    private static final float[] FACE_Y = {4,3.5f,2,1,0,-6,-5,-4,-3,-2};
    private static final float[] FACE_ANGLE = {4,3,2,1,0,9,8,7,6,4};
    /**
     * Left edges of the eyes; each eye is 1.5 units wide and spans y 14 to 16.
     */
    private static final float[] LEFT_EYE_X = {10,11,12,13,14,10,11,12,13,10};
    private static final float[] RIGHT_EYE_X = {24,23,22,21,20,24,23,22,21,24};
    /**
     * Baseline y of the mouth for each icon.
     */
    private static final float[] MOUTH_Y = {21,20,19,21,20,19,21,20,19,21};

    static int color(int iconIndex) {
        return ACCENTS[safe(iconIndex)];
    }

    /**
     * Blends each channel linearly with amount clamped to 0..1, and the result is opaque. For
     * example, black to white at 0.5 gives round(127.5) = 128 per channel.
     */
    static int mix(int a, int b, float amount) {
        float t = Math.max(0, Math.min(1, amount));
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    static void draw(Canvas canvas, int iconIndex, float cxPx, float cyPx,
                     float radiusPx, Paint paint) {
        int index = safe(iconIndex);
        canvas.save();

        // Clip to the circle and map a 36x36 design grid onto it.
        Path clip = new Path();
        clip.addCircle(cxPx, cyPx, radiusPx, Path.Direction.CW);
        canvas.clipPath(clip);
        // For radius 44 px, the scale is 88/36 ≈ 2.44, so grid point (36,36) lands at (cx+44,
        // cy+44).
        canvas.translate(cxPx - radiusPx, cyPx - radiusPx);
        canvas.scale(2f * radiusPx / 36f, 2f * radiusPx / 36f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUNDS[index]);
        // Fills the whole square; the clip trims it to the circle.
        canvas.drawRect(0, 0, 36, 36, paint);

        canvas.save();
        canvas.translate(SHAPE_X[index], SHAPE_Y[index]);
        canvas.rotate(SHAPE_ANGLE[index], 18f, 18f);
        canvas.scale(SHAPE_SCALE[index], SHAPE_SCALE[index]);
        paint.setColor(SHAPES[index]);
        // For the first five icons, a corner radius of 18 on a 36 square draws a circle; the rest
        // get a rounded square.
        float round = index < 5 ? 18f : 6f;
        canvas.drawRoundRect(new RectF(0, 0, 36, 36), round, round, paint);
        canvas.restore();

        canvas.save();
        canvas.translate(FACE_X[index], FACE_Y[index]);
        canvas.rotate(FACE_ANGLE[index], 18f, 18f);
        paint.setColor(FACES[index]);
        // Icons 0 to 4 get a filled mouth, closed by a curve dipping below MOUTH_Y. The others get
        // a thin 1-unit stroked curve.
        if (index < 5) {
            Path mouth = new Path();
            mouth.moveTo(13, MOUTH_Y[index]);
            mouth.lineTo(23, MOUTH_Y[index]);
            mouth.cubicTo(22, MOUTH_Y[index] + 4, 14, MOUTH_Y[index] + 4, 13, MOUTH_Y[index]);
            mouth.close();
            canvas.drawPath(mouth, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path mouth = new Path();
            mouth.moveTo(15, MOUTH_Y[index]);
            mouth.cubicTo(17, MOUTH_Y[index] + 1, 19, MOUTH_Y[index] + 1,
                    21, MOUTH_Y[index]);
            canvas.drawPath(mouth, paint);
            // Switches back to fill so the eyes below are solid.
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.drawRoundRect(new RectF(LEFT_EYE_X[index], 14, LEFT_EYE_X[index] + 1.5f, 16),
                1, 1, paint);
        canvas.drawRoundRect(new RectF(RIGHT_EYE_X[index], 14, RIGHT_EYE_X[index] + 1.5f, 16),
                1, 1, paint);
        // Pops the face transform, then the clip and grid mapping, leaving the caller's canvas as
        // it was.
        canvas.restore();
        canvas.restore();
    }

    private static int safe(int value) {
        return Math.max(0, Math.min(ICON_COUNT - 1, value));
    }

    /**
     * Splits 0xRRGGBB into its three channels as an opaque colour.
     */
    private static int rgb(int value) {
        return Color.rgb((value >> 16) & 255, (value >> 8) & 255, value & 255);
    }
}
