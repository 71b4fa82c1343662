/*
 * Draws a battery icon made of a stroked rounded body, a small filled tip on its right and a
 * filled level bar whose width is proportional to battery. onMeasure lays out the three rectangles
 * from the measured size. onDraw derives the bar's right edge from battery on each pass, and
 * setBattery clamps the value and requests a redraw.
 */
package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
    /**
     * Kept within 1..100 by setBattery. It starts at 1, the lowest value setBattery allows.
     */
    public int battery = 1;
    public final Paint levelPaint;
    public final Paint tipPaint;
    public final Paint outlinePaint;
    public final RectF bodyRect;
    public final RectF tipRect;
    public final RectF levelRect;
    public float fillWidth;

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.parseColor("#0770EB"));
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1f);

        tipPaint = new Paint();
        tipPaint.setColor(Color.parseColor("#0770EB"));
        tipPaint.setAntiAlias(true);
        tipPaint.setStyle(Paint.Style.FILL);

        levelPaint = new Paint();
        levelPaint.setAntiAlias(true);
        levelPaint.setColor(Color.parseColor("#0770EB"));
        levelPaint.setStyle(Paint.Style.FILL);

        bodyRect = new RectF();
        bodyRect.left = 1f;
        // The 1 px inset keeps the 1 px outline stroke from being clipped at the left and top
        // edges.
        bodyRect.top = 1f;

        tipRect = new RectF();
        levelRect = new RectF();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The body stops 3 px short of the right edge, leaving 1 px for the stroke and 2 px for
        // the tip. Example: width 40 and height 20 give body right 37 and bottom 19, tip x 37..40
        // and y 8..12, level left 3, top 3 and bottom 17, and fillWidth 37 - 2 - 3 = 32.
        bodyRect.right = width - 1 - 2;
        bodyRect.bottom = height - 1;

        tipRect.left = bodyRect.right;
        tipRect.top = height / 2.0f - 2;
        tipRect.right = width;
        tipRect.bottom = height / 2.0f + 2;

        levelRect.left = bodyRect.left + 2;
        levelRect.top = bodyRect.top + 2;
        levelRect.bottom = bodyRect.bottom - 2;

        fillWidth = bodyRect.right - 2 - levelRect.left;
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // battery is cast to float before dividing, so the fraction is not truncated. With
        // fillWidth 32 and left 3, battery 50 gives right = 0.5 * 32 + 3 = 19.
        levelRect.right = (float) battery / 100 * fillWidth + levelRect.left;
        canvas.drawRoundRect(bodyRect, 3f, 3f, outlinePaint);
        canvas.drawRoundRect(tipRect, 1f, 1f, tipPaint);
        canvas.drawRoundRect(levelRect, 3f, 3f, levelPaint);
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        // Example: 150 becomes 100, and 0 or any negative value becomes 1.
        if (battery > 100) {
            battery = 100;
        } else if (battery < 1) {
            battery = 1;
        }
        this.battery = battery;
        invalidate();
    }
}
