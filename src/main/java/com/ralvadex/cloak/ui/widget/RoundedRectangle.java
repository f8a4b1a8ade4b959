package com.ralvadex.cloak.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralvadex.cloak.R;

/**
 * A guide bubble: a filled rounded rectangle at the given pixel bounds with a small pointer on
 * its top edge, near the right corner, and up to three lines of centred text. The bounds are in
 * the coordinates of the view itself, which sits at the top left of its parent and is sized to
 * reach the rectangle's right and bottom edges.
 */
public class RoundedRectangle extends View {

    private final RectF rect;
    private final String[] lines;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointer = new Path();
    private final float cornerRadius;

    public RoundedRectangle(Context context, int left, int top, int right, int bottom,
                            String line1, String line2, String line3) {
        super(context);
        this.rect = new RectF(left, top, right, bottom);
        this.lines = new String[]{line1, line2, line3};
        this.cornerRadius = dpToPx(8);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.branding_color_blue));

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));

        // The pointer rises from the top edge to the view's top, 20 dp in from the right corner,
        // towards the action bar item the guide explains. With no room above the rectangle it
        // is left out.
        if (top > 0) {
            float tipX = right - dpToPx(20);
            pointer.moveTo(tipX - top, top);
            pointer.lineTo(tipX, 0);
            pointer.lineTo(tipX + Math.min(top, right - tipX), top);
            pointer.close();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) Math.ceil(rect.right), widthMeasureSpec),
                resolveSize((int) Math.ceil(rect.bottom), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        canvas.drawPath(pointer, fillPaint);

        int count = 0;
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }

        // Text that is too wide for the rectangle is drawn smaller, so every line fits.
        float padding = dpToPx(8);
        float maxWidth = rect.width() - 2 * padding;
        Paint paint = new Paint(textPaint);
        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            float width = paint.measureText(line);
            if (width > maxWidth && width > 0) {
                paint.setTextSize(paint.getTextSize() * maxWidth / width);
            }
        }

        // The lines share the height equally and each is centred in its share.
        Paint.FontMetrics fm = paint.getFontMetrics();
        float share = rect.height() / count;
        float baselineOffset = (share - (fm.descent - fm.ascent)) / 2 - fm.ascent;
        float y = rect.top;
        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            canvas.drawText(line, rect.centerX(), y + baselineOffset, paint);
            y += share;
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
