package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Gauge with a 240 degree arc, 5 major ticks, minor ticks, a blue-to-red gradient band, and a
 * needle for velocity within [min, max].
 */
public class DashboardView extends View {
    public float centerX, centerY;
    /**
     * Canvas angles run clockwise from 3 o'clock, so the arc starts at 150 (lower left) and ends
     * at 390, which is 30 (lower right).
     */
    public final int startAngle = 150;
    public final int sweepAngle = 240;
    public final int strokeWidth;

    public int paddingOffset;
    public int radius;
    public int min = 0;
    public int max = 180;
    public int needleLength;
    public final int majorTickCount = 4;
    public final int minorTickCount = 20;
    public final int tickInset;
    public final Paint paint;
    public final RectF arcBounds;
    public final RectF gaugeBounds;
    public final Rect textBounds;
    public final String[] scaleLabels;
    public final int[] gradientColors;
    public float velocity = 0;

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DashboardView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        strokeWidth = dpToPx(3);
        tickInset = dpToPx(8) + strokeWidth;
        dpToPx(4);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        arcBounds = new RectF();
        gaugeBounds = new RectF();
        textBounds = new Rect();
        // Labels are built once from the default range: (180 - 0) / 4 = 45 gives "0", "45", "90",
        // "135", "180". setMin and setMax do not rebuild them.
        scaleLabels = new String[5];
        for (int i = 0; i < scaleLabels.length; i++) {
            scaleLabels[i] = String.valueOf((max - min) / 4 * i + min);
        }

        gradientColors = new int[]{Color.parseColor("#0054E6"), Color.parseColor("#FF2F2F")};
    }


    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                Resources.getSystem().getDisplayMetrics()
        );
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Calculate the padding offset based on the maximum padding values
        paddingOffset = Math.max(Math.max(getPaddingLeft(), getPaddingTop()),
                Math.max(getPaddingRight(), getPaddingBottom()));
        setPadding(paddingOffset, paddingOffset, paddingOffset, paddingOffset);

        // Define a preferred size of 260dp (converted to pixels)
        int preferredSize = dpToPx(260);
        // Calculate the view's size using the width measure specification
        int measuredHeight = View.resolveSize(preferredSize, widthMeasureSpec);

        // Calculate the radius of the dashboard, considering padding and stroke width
        radius = (measuredHeight - paddingOffset * 2 - strokeWidth * 2) / 2;

        // Get points on the circle corresponding to the start and end angles
        // Arc points here are taken relative to a centre at the origin; the real centre is set below.
        centerY = 0;
        float[] startPoint = getArcPoint(radius, startAngle);
        float[] endPoint = getArcPoint(radius, startAngle + sweepAngle);

        // Calculate the final height by taking into account the arc geometry and offsets
        int newHeight = (int) Math.max(
                startPoint[1] + radius + strokeWidth * 2,
                endPoint[1] + radius + strokeWidth * 2
        ) + getPaddingTop();

        // Set the final dimensions for the view
        setMeasuredDimension(measuredHeight, newHeight + getPaddingBottom());

        // Set the center of the dashboard for drawing purposes
        centerX = measuredHeight / 2.0f;
        // The centre is the middle of a size-by-size square, so centerY equals centerX.
        centerY = measuredHeight / 2.0f;

        // Calculate the bounds inside the padding
        arcBounds.set(
                getPaddingLeft() + strokeWidth,
                getPaddingTop() + strokeWidth,
                getMeasuredWidth() - getPaddingRight(),
                getMeasuredWidth() - getPaddingBottom()
        );

        // Adjust text size based on the current density for consistency
        paint.setTextSize(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        16,
                        Resources.getSystem().getDisplayMetrics()
                )
        );

        // Measure the bounding box for a sample text string
        paint.getTextBounds("0", 0, 1, textBounds);

        // Define the bounds of the gradient arc
        gaugeBounds.set(
                getPaddingLeft() + textBounds.height() + dpToPx(30),
                getPaddingTop() + textBounds.height() + dpToPx(30),
                getMeasuredWidth() - getPaddingRight() - textBounds.height() - dpToPx(30),
                getMeasuredWidth() - getPaddingBottom() - textBounds.height() - dpToPx(30)
        );

        // The needle is slightly shorter than the radius
        needleLength = radius - dpToPx(15);

        dpToPx(25);
    }

    /**
     * Returns the screen point (y down) at the given clockwise angle. Every branch equals (cx +
     * r*cos a, cy + r*sin a), and angles of 360 or more still land correctly in the last branch.
     * With r = 100 and a = 150, the point is (cx - 86.6, cy + 50).
     */
    public final float[] getArcPoint(int arcRadius, float startAngle) {
        float[] point = new float[2];
        // Convert the start angle from degrees to radians
        double angleInRadians = Math.toRadians((double) startAngle);

        // Decide which quadrant the angle belongs to and calculate accordingly
        if (startAngle < 90) {
            // First quadrant: 0 to 90 degrees
            point[0] = (float) ((double) centerX + Math.cos(angleInRadians) * (double) arcRadius);
            point[1] = (float) ((double) centerY + Math.sin(angleInRadians) * (double) arcRadius);
        } else if (startAngle == 90) {
            // 90 degrees exactly, which is at the bottom
            point[0] = centerX;
            point[1] = (float) ((double) centerY + (double) arcRadius);
        } else if (startAngle > 90 && startAngle < 180) {
            // Second quadrant: 90 to 180 degrees
            angleInRadians = Math.PI * (180 - startAngle) / 180.0;
            point[0] = (float) ((double) centerX - Math.cos(angleInRadians) * (double) arcRadius);
            point[1] = (float) ((double) centerY + Math.sin(angleInRadians) * (double) arcRadius);
        } else if (startAngle == 180) {
            // 180 degrees exactly, which is to the left
            point[0] = (float) ((double) centerX - (double) arcRadius);
            point[1] = centerY;
        } else if (startAngle > 180 && startAngle < 270) {
            // Third quadrant: 180 to 270 degrees
            angleInRadians = Math.PI * (startAngle - 180) / 180.0;
            point[0] = (float) ((double) centerX - Math.cos(angleInRadians) * (double) arcRadius);
            point[1] = (float) ((double) centerY - Math.sin(angleInRadians) * (double) arcRadius);
        } else if (startAngle == 270) {
            // 270 degrees exactly, which is at the top
            point[0] = centerX;
            point[1] = (float) ((double) centerY - (double) arcRadius);
        } else {
            // Fourth quadrant: 270 to 360 degrees
            angleInRadians = Math.PI * (360 - startAngle) / 180.0;
            point[0] = (float) ((double) centerX + Math.cos(angleInRadians) * (double) arcRadius);
            point[1] = (float) ((double) centerY - Math.sin(angleInRadians) * (double) arcRadius);
        }

        return point;
    }

    /**
     * Neither setter redraws nor rebuilds the labels. setVelocity checks against the current
     * range, and equal min and max make the needle angle non-finite.
     */
    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Set up the paint style and other properties
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setColor(Color.parseColor("#1C0054E6"));

        // Tick color and direction of the start angle
        paint.setColor(Color.parseColor("#666666"));
        // The tick is built once at the start angle, running tickInset inward from the outer
        // circle; the other ticks are rotated copies of it.
        double radians = Math.toRadians(startAngle - 180);
        double cosTheta = Math.cos(radians);
        double sinTheta = Math.sin(radians);

        // Coordinates for major ticks
        float startX = (float) ((double) (paddingOffset + strokeWidth) + (double) radius * (1.0 - cosTheta));
        float startY = (float) ((double) (paddingOffset + strokeWidth) + (double) radius * (1.0 - sinTheta));
        float endX = (float) ((double) (paddingOffset + strokeWidth + radius) - (double) (radius - tickInset) * cosTheta);
        float endY = (float) ((double) (paddingOffset + strokeWidth + radius) - (double) (radius - tickInset) * sinTheta);

        // Draw major ticks
        canvas.save();
        canvas.drawLine(startX, startY, endX, endY, this.paint);
        int rotationAngle = sweepAngle * 1;
        // 240 / 4 = 60 degree steps. One tick before the loop plus four rotations gives 5 major
        // ticks.
        float angleStep = rotationAngle / (float) majorTickCount;
        for (int i = 0; i < majorTickCount; i++) {
            canvas.rotate(angleStep, centerX, centerY);
            canvas.drawLine(startX, startY, endX, endY, this.paint);
        }
        canvas.restore();

        // Calculate coordinates for minor ticks
        canvas.save();
        // Minor ticks use half the stroke width and two-thirds of the major tick length.
        paint.setStrokeWidth((float) strokeWidth / 2);
        endX = (float) ((double) (paddingOffset + strokeWidth + radius) - (double) (radius - tickInset * 2 / 3.0f) * cosTheta);
        endY = (float) ((double) (paddingOffset + strokeWidth + radius) - (double) (radius - tickInset * 2 / 3.0f) * sinTheta);
        canvas.drawLine(startX, startY, endX, endY, this.paint);

        // 240 / 80 = 3 degree steps. Every 20th step falls on a major tick and is skipped.
        angleStep = rotationAngle / (float) (majorTickCount * minorTickCount);
        for (int i = 1; i < majorTickCount * minorTickCount; i++) {
            canvas.rotate(angleStep, centerX, centerY);
            if (!(i % minorTickCount == 0)) {
                canvas.drawLine(startX, startY, endX, endY, this.paint);
            }
        }
        canvas.restore();

        // Draw the arc with a gradient
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx(20));
        // Colour stops at 0 and 240/360 (about 0.667). Rotating the gradient to startAngle - 3
        // makes blue begin at the arc start and red arrive at its end.
        SweepGradient sweepGradient = new SweepGradient(
                centerX,
                centerY,
                gradientColors,
                new float[]{0, rotationAngle / 360f}
        );
        Matrix matrix = new Matrix();
        matrix.setRotate(startAngle - 3, centerX, centerY);
        sweepGradient.setLocalMatrix(matrix);

        paint.setShader(sweepGradient);
        // The band is inset 5 degrees at each end so the round caps stay within the 150..390
        // range.
        canvas.drawArc(gaugeBounds, startAngle + 5f, sweepAngle - 10, false, this.paint);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // Draw the needle
        double progressAngle = (velocity - min) * (float) rotationAngle / (max - min);
        float pointerAngle = (float) startAngle + (float) progressAngle;
        float[] needleEnd = getArcPoint(needleLength, pointerAngle);
        paint.setStrokeWidth(dpToPx(4));
        paint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawLine(needleEnd[0], needleEnd[1], centerX, centerY, this.paint);

        float extend = dpToPx(30);
        // The thick inner part of the needle stops 30dp short of the tip.
        float[] innerEnd = getArcPoint(needleLength - (int) extend, pointerAngle);

        paint.setStrokeWidth(dpToPx(12));
        paint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawLine(innerEnd[0], innerEnd[1], centerX, centerY, this.paint);

        // Blue at 8dp over white at 12dp leaves a 2dp white edge on each side; the same pattern
        // applies to the 2dp line over the 4dp line.
        paint.setStrokeWidth(dpToPx(8));
        paint.setColor(Color.parseColor("#0770EB"));
        canvas.drawLine(innerEnd[0], innerEnd[1], centerX, centerY, this.paint);


        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(Color.parseColor("#0770EB"));
        canvas.drawLine(needleEnd[0], needleEnd[1], centerX, centerY, this.paint);

        // draw center
        paint.setColor(Color.parseColor("#1C00244F"));
        canvas.drawCircle(centerX, centerY, (float) dpToPx(62), paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, (float) dpToPx(60), paint);
    }

    public void setVelocity(float velocity) {
        // Out-of-range values are ignored rather than clamped, and an unchanged value causes no
        // redraw.
        if (this.velocity != velocity && !(velocity < min) && !(velocity > max)) {
            this.velocity = velocity;
            invalidate();
        }
    }

    public float getVelocity() {
        return velocity;
    }
}
