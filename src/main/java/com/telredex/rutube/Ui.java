/*
 * Shared drawing helpers for the app's views: a dp conversion, rounded background drawables, a
 * frame that clips its children to rounded corners, and three custom views that paint a text logo,
 * stroke icons on a 24-unit grid and a circular-cropped image. box builds on dp, and round and
 * Avatar build on box, so every radius is given in dp and converted against the display density.
 * None of the views keep shared state; each recomputes its geometry in its draw method from the
 * current width and height, so it follows whatever size its parent assigns.
 */
package com.telredex.rutube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class Ui {
    /**
     * Colors are ARGB ints; the leading FF byte makes each one fully opaque.
     */
    static final int BG = 0xFF171B21;
    static final int HEADER = 0xFF1C232B;
    static final int PANEL = 0xFF242C36;
    static final int BLUE = 0xFF00A7E6;
    static final int MUTED = 0xFFA0ADBD;

    public Ui() {
    }

    /**
     * Multiplies by density and adds 0.5 before the int cast, which rounds positive results to the
     * nearest pixel; for example 23 dp at density 1.5 gives 34.5 + 0.5 = 35 px.
     */
    public static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Builds a new solid drawable on every call, with its corner radius given in dp and converted
     * through dp.
     */
    public static GradientDrawable box(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    // Frame on a rounded panel of the given color whose children are clipped to the same corners.
    public static FrameLayout round(final Context context, int color, int radiusDp) {
        return new FrameLayout(context) {
            // Reused across draws and reset each time, so a size change is picked up without an
            // onSizeChanged hook.
            Path mask = new Path();

            {
                // Runs at construction and captures color and radiusDp from the enclosing call.
                setBackgroundDrawable(box(context, color, radiusDp));
            }

            @Override
            public void dispatchDraw(Canvas canvas) {
                // The clip wraps only super.dispatchDraw, so it affects the children; the
                // background is already rounded by its own drawable.
                mask.reset();
                mask.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), dp(context, radiusDp), dp(context, radiusDp), Path.Direction.CW);
                // save and restore keep the clip from leaking into drawing that follows this view.
                canvas.save();
                canvas.clipPath(mask);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        };
    }

    public static class Logo extends View {
        /**
         * Configured inside onDraw on every pass rather than once.
         */
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public Logo(Context context) {
            super(context);
            setContentDescription("Rube");
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(dp(getContext(), 23));
            paint.setTextScaleX(1.12f);
            // Centers the glyph box vertically: ascent is negative, so (ascent + descent) / 2 is
            // the offset from the baseline to the text's middle; with height 48, ascent -21 and
            // descent 5, y = 24 + 8 = 32.
            float y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText("RUBE", 0, y, paint);
            float textWidth = paint.measureText("RUBE");
            paint.setColor(0xFFED2346);
            // Width was measured before the color change, which does not affect it; the dot is
            // placed 3 dp past the text and 1 dp below the ascent line, with a 2 dp radius.
            canvas.drawCircle(textWidth + dp(getContext(), 3), y + paint.ascent() + dp(getContext(), 1), dp(getContext(), 2), paint);
        }
    }

    public static class Icon extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Selects the shape through equals, so kind must be non-null; any unrecognized value draws
         * the three-dot fallback.
         */
        String kind;
        int color;

        public Icon(Context context, String kind, int color) {
            super(context);
            this.kind = kind;
            this.color = color;
            setContentDescription(kind);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Icons are drawn on a centered 24x24 grid.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            // For a 60 x 48 view, scale is 2, the grid spans 48 px, and the offsets are x = 6 and
            // y = 0.
            canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(color);
            // Given in grid units, so the stroke scales with the view: 1.7 units at scale 2 is 3.4
            // px.
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            if (kind.equals("search")) {
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                canvas.drawLine(15.5f, 15.5f, 21f, 21f, paint);
            } else if (kind.equals("grid")) {
                // Both loops take only the values 3 and 13, giving a 2 x 2 block of 7-unit squares
                // with 3-unit gaps.
                for (int y = 3; y < 20; y += 10) {
                    for (int x = 3; x < 20; x += 10) {
                        canvas.drawRoundRect(new RectF(x, y, x + 7, y + 7), 1.8f, 1.8f, paint);
                    }
                }
            } else if (kind.equals("home")) {
                path.moveTo(3, 11);
                path.lineTo(12, 3);
                path.lineTo(21, 11);
                path.lineTo(21, 21);
                path.lineTo(15, 21);
                path.lineTo(15, 15);
                path.lineTo(9, 15);
                path.lineTo(9, 21);
                path.lineTo(3, 21);
                path.close();
                canvas.drawPath(path, paint);
            } else if (kind.equals("person")) {
                canvas.drawCircle(12, 7, 4, paint);
                canvas.drawRoundRect(new RectF(4, 15, 20, 21), 4, 4, paint);
            } else if (kind.equals("back")) {
                path.moveTo(14, 5);
                path.lineTo(7, 12);
                path.lineTo(14, 19);
                canvas.drawPath(path, paint);
            } else if (kind.equals("comment")) {
                canvas.drawRoundRect(new RectF(3, 4, 21, 18), 3, 3, paint);
                path.moveTo(7, 18);
                path.lineTo(6, 22);
                path.lineTo(13, 18);
                canvas.drawPath(path, paint);
                canvas.drawLine(7, 9, 17, 9, paint);
                canvas.drawLine(7, 13, 14, 13, paint);
            } else if (kind.equals("share")) {
                path.moveTo(4, 20);
                path.lineTo(4, 15);
                path.lineTo(10, 9);
                path.lineTo(10, 4);
                path.lineTo(20, 12);
                path.lineTo(10, 20);
                path.lineTo(10, 15);
                path.lineTo(4, 20);
                canvas.drawPath(path, paint);
            } else if (kind.equals("chevron")) {
                path.moveTo(9, 5);
                path.lineTo(16, 12);
                path.lineTo(9, 19);
                canvas.drawPath(path, paint);
            } else if (kind.equals("download")) {
                canvas.drawLine(12, 3, 12, 16, paint);
                path.moveTo(6, 11);
                path.lineTo(12, 17);
                path.lineTo(18, 11);
                canvas.drawPath(path, paint);
                canvas.drawLine(4, 21, 20, 21, paint);
            } else {
                // Fallback draws filled dots at y = 5, 12 and 19 in a vertical column.
                paint.setStyle(Paint.Style.FILL);
                for (int y = 5; y <= 19; y += 7) {
                    canvas.drawCircle(12, y, 1.6f, paint);
                }
            }
            // Undoes the translate and scale so the canvas is handed back unchanged.
            canvas.restore();
        }
    }

    public static class Avatar extends ImageView {
        Path clip = new Path();

        public Avatar(Context context) {
            super(context);
            setScaleType(ScaleType.CENTER_CROP);
            // The background is drawn before onDraw, so the circular clip below crops only the
            // image and not this drawable.
            setBackgroundDrawable(box(context, PANEL, 100));
        }

        @Override
        public void onDraw(Canvas canvas) {
            clip.reset();
            // The radius is half the shorter side, so a non-square view shows a centered circle.
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
