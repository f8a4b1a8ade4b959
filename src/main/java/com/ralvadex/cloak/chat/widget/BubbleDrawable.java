/*
 * Draws a chat bubble as a rounded rectangle, with an optional triangular pointer on its left or
 * right side, both filled with one anti-aliased paint colour. onBoundsChange stores the width, and
 * the height minus the pointer height. On each draw, the box is placed from those sizes and the
 * alignment, with avatarWidth kept clear on the side opposite the pointer. When showPointer is
 * set, the pointer path is rebuilt from the current fields. getPadding adds the pointer height to
 * the bottom padding.
 */
package com.ralvadex.cloak.chat.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ralvadex.util.ImageUtil;

public class BubbleDrawable extends Drawable {

    public static final int LEFT = 0;
    public static final int RIGHT = 2;

    private Paint mPaint;
    private Path mPointer;
    private RectF mBoxRect;
    private int mColor;
    private int mBoxWidth;
    private int mBoxHeight;
    private Rect mBoxPadding = new Rect();

    private float mCornerRad;
    /**
     * Despite the names, mPointerWidth is the vertical length of the pointer's base along the box
     * edge, and mPointerHeight is how far its tip reaches sideways.
     */
    private int mPointerWidth;
    private int mPointerHeight;
    private int mPointerAlignment;

    private Boolean showPointer;
    /**
     * avatarHeight is in dp and is converted when placing the pointer; avatarWidth is subtracted
     * from the bounds width directly, so it is in the same units as the bounds.
     */
    private int avatarHeight = 48;
    private int avatarWidth = 0;

    public BubbleDrawable(int align, int color, Boolean showPointer, int avatarWidth) {
        setPointerAlignment(align);
        initBubble(color);
        this.showPointer = showPointer;
        this.avatarWidth = avatarWidth;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mBoxPadding.left = left;
        mBoxPadding.top = top;
        mBoxPadding.right = right;
        mBoxPadding.bottom = bottom;
    }

    public void setCornerRadius(float r) {
        mCornerRad = r;
    }

    public void setPointerAlignment(int align) {
        // Values other than LEFT and RIGHT are logged and ignored, keeping the previous alignment,
        // which is LEFT (0) before any call.
        if (align != LEFT && align != RIGHT) {
            Log.e("BubbleDrawable", "Invalid pointerAlignment argument");
        }
        else {
            mPointerAlignment = align;
        }
    }

    public void setPointerWidth(int w) {
        mPointerWidth = w;
    }

    public void setPointerHeight(int h) {
        mPointerHeight = h;
    }

    private void initBubble(int color) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mColor = color;
        mPaint.setColor(mColor);

        mCornerRad = 0.0f;
        setPointerWidth(40);
        setPointerHeight(40);
        setCornerRadius(20.0f);
        setPadding(25, 25, 25, 25);
    }

    /**
     * With the defaults and LEFT alignment, the path starts at x=40 on the box edge, runs up 40
     * and out to the tip at x=0 halfway along, then returns to the start.
     */
    private void updatePointerPath() {
        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);

        switch (mPointerAlignment) {
            case LEFT:
                mPointer.moveTo(pointerHorizontalStart(), pointerVerticalStart());
                mPointer.rLineTo(0, -mPointerWidth);
                mPointer.rLineTo(-mPointerHeight, mPointerWidth/2);
                mPointer.rLineTo(mPointerHeight, mPointerWidth/2);
                break;

            case RIGHT:
                mPointer.moveTo(pointerHorizontalStart(), pointerVerticalStart());
                mPointer.rLineTo(0, -mPointerWidth);
                mPointer.rLineTo(mPointerHeight, mPointerWidth / 2);
                mPointer.rLineTo(-mPointerHeight, mPointerWidth / 2);
                break;
        }
        mPointer.close();
    }

    /**
     * The start lies on the box edge set in draw: x=mPointerHeight for LEFT, or
     * mBoxWidth-mPointerHeight for RIGHT. The default branch is not reached, because
     * setPointerAlignment only stores LEFT or RIGHT.
     */
    private float pointerHorizontalStart() {
        switch (mPointerAlignment) {
            case LEFT:
                return mPointerHeight;
            case RIGHT:
                return mBoxWidth - mPointerHeight;
            default:
                return 0;
        }
    }

    // The pointer sits level with the middle of the avatar.
    private float pointerVerticalStart() {
        switch (mPointerAlignment) {
            case LEFT:
                return ImageUtil.convertDpToPixel(avatarHeight / 2) + mPointerHeight / 2;
            case RIGHT:
                return ImageUtil.convertDpToPixel(avatarHeight / 2) + mPointerHeight / 2;
            default:
                return 0;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: bounds 300 wide, avatarWidth 60, default pointer 40 and LEFT alignment give a
        // box spanning x=40 to x=240.
        switch (mPointerAlignment) {
            case LEFT:
                mBoxRect = new RectF(mPointerHeight, 0, mBoxWidth - avatarWidth, mBoxHeight);
                break;
            case RIGHT:
                mBoxRect = new RectF(avatarWidth, 0, mBoxWidth - mPointerHeight, mBoxHeight);
                break;
        }

        canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);

        if (showPointer) {
            updatePointerPath();
            canvas.drawPath(mPointer, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the rounded corners and the area around the pointer are left
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(mBoxPadding);
        // The extra bottom padding matches the height taken from the box in onBoundsChange, so
        // with the defaults the padding is 25,25,25,65.
        padding.bottom += mPointerHeight;
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mBoxWidth = bounds.width();
        // Setting bounds updates getBounds() before this callback runs, so it equals bounds here.
        // Example: 200-tall bounds with the default pointer height give a 160-tall box.
        mBoxHeight = getBounds().height() - mPointerHeight;
        super.onBoundsChange(bounds);
    }
}
