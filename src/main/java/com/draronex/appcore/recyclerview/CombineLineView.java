/*
 * Draws a scrolling time chart of several data series on a custom View and drives its own
 * animation. onDraw makes two passes over listXLine. The first draws a vertical axis with six
 * value labels for each series and leaves startX, currentX, topY and baselineY at the last axis.
 * The second plots each series' points against time from that position. startScroll posts run() on
 * handler, and run() then reposts itself every 10 ms to shift timeSlots, trim old points and
 * invalidate; stopScroll cancels it and resets state, while chartHeight and bottomOffset come from
 * onLayout.
 */
package com.draronex.appcore.recyclerview;

import app.chart.config.ChartData;
import app.chart.config.DataPoint;
import app.chart.config.NumberRounder;
import app.chart.config.SampleRecord;
import app.chart.config.Side;

import R.StringHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

public class CombineLineView extends View implements Runnable {

    //间距
    public final float leftMargin = 75;
    public final float topMargin = 15;
    public final float itemSpacing = 8;
    //字体大小
    public float textSize = 12f;
    //Y 轴左右两边
    public Side showModel = Side.LEFT;
    //Y 轴刻度颜色默认跟随线条颜色
    /**
     * X刻度条目
     */
    public int maxScale = 10;
    public final Paint paint;

	/**
	 * Series to draw, as ChartData; the raw list is cast on each access.
	 */
	public ArrayList listXLine = new ArrayList();
	/**
	 * Time slots (SampleRecord) for the X axis, kept at maxScale entries: run() removes the oldest
	 * before appending one, and onDraw reads indexes 0 to maxScale − 1.
	 */
	public final ArrayList timeSlots = new ArrayList();
	/**
	 * Y of each series' first point in the previous frame, indexed by series position, with 0
	 * meaning none yet; onDraw indexes it by i, so listXLine must hold at most eight series.
	 */
	public final float[] lastYs = new float[8];

	public int measuredWidth;
	public int measuredHeight;
	public int viewWidth;
	/**
	 * A fifth of the view height, set in onLayout; the X axis is drawn this far above
	 * measuredHeight + topMargin.
	 */
	public int bottomOffset = 0;
	public int chartHeight;
	/**
	 * startX, topY and baselineY are rewritten for every series in onDraw's axis pass, so the plot
	 * pass sees the values of the last axis drawn.
	 */
	public float startX;
	public float topY;
	public float baselineY;
	// X轴刻度线的大小
	public final float tickLength = 5;

	public float currentX;

	/**
	 * zoomX is only read by its getter and cycleZoom; drawing and scrolling use zoomFactor.
	 */
	public int zoomX = 10;
	/**
	 * At 1 the full rounded range is shown; each step above 1 lowers the top label by a fifth of
	 * the range in onDraw.
	 */
	public int zoomY = 1;
	public final int timeWindow = 10;
	public Handler handler = null;

	public boolean paused = false;
	public long lastTimestamp = 0;
	public final Path linePath = new Path();
	public boolean running = false;
	/**
	 * Top and bottom of the last axis drawn; the axisFixed marker lines are checked against these.
	 */
	public float topValue = 0;
	public float bottomValue = 0;
	public int zoomIndex = 1;
	/**
	 * Seconds per X slot and multiplier of the 10 s window, cycled through 1, 2 and 3 by
	 * cycleZoom.
	 */
	public int zoomFactor = 1;


	public CombineLineView(Context context) {
		this(context, null);
	}

	public CombineLineView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CombineLineView(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint = new Paint();
		paint.setAntiAlias(true);
		Rect textRect = new Rect();
		Rect textRect1 = new Rect();
		// The no-argument Handler binds to the constructing thread's Looper, so the view must be
		// created on a looper thread, normally the UI thread, and run() executes there.
		handler = new Handler();
		running = false;
	}

    public void setShowModel(Side showModel) {
        this.showModel = showModel;
    }

    public Side getShowModel() {
        return showModel;
    }

    public int getMaxScale() {
        return maxScale;
    }

    public void setMaxScaleX(int maxScale) {
        this.maxScale = maxScale;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setMaxValue(float maxValue) {
        int maxValueInteger = String.valueOf(Math.abs((int) maxValue)).length();
        NumberRounder.validatePowerOfTen(maxValueInteger);
        NumberRounder.validatePowerOfTen(maxValueInteger);
    }

    public void setMinValue(float minValue) {
        int minValueInteger = String.valueOf(Math.abs((int) minValue)).length();

        if (minValue < 0) {
            NumberRounder.validatePowerOfTen(minValueInteger);
            NumberRounder.validatePowerOfTen(minValueInteger);
        } else {
            NumberRounder.validatePowerOfTen(minValueInteger);
            NumberRounder.validatePowerOfTen(minValueInteger);
        }
    }


    public ArrayList<ChartData> getListXLine() {
        return listXLine;
    }

    /**
     * Keeps the caller's list itself, not a copy, so resetTimeSlots and stopScroll clear the
     * caller's list too.
     */
    public void setmListXLine(ArrayList<ChartData> listXLine) {
        this.listXLine = listXLine;
        invalidate();
    }

	/**
	 * Appends one series to the current list rather than replacing it.
	 */
	public void setmListXLine(ChartData alXLine) {
		this.listXLine.add(alXLine);
		invalidate();
	}

	public void setZoomX(int zoomX) {
		this.zoomX = zoomX;
	}
	public int getZoomX() {
		return zoomX;
	}
	public int getXcount() {
		return maxScale;
	}
	public int getDefaultZoomX() {
		return 10;
	}
	public void setZoomY(int zoomY) {
		this.zoomY = zoomY;
	}

	public int getZoomY() {
		return zoomY;
	}

	public int getZoomXNumber() {
		return zoomFactor;
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds; for example, 3725 gives 62 total
	 * minutes, so 1 hour, 2 minutes and 5 seconds. The hour part and its colon appear only when
	 * hours exceed 0, and each part of 9 or less goes through StringHelper.concatIntLeft with "0".
	 */
	public static String formatTime(int gmtValue) {
		int totalMinutes = gmtValue / 60;
		int totalHours = totalMinutes / 60;
		int remainderMinutes = totalMinutes % 60;
		int remainderSeconds = gmtValue % 60;
		StringBuilder sb = new StringBuilder();
        sb.append(totalHours > 0 ? (totalHours > 9 ? "" + totalHours :
				StringHelper.concatIntLeft(totalHours, "0")) + ":" : "");
		sb.append(remainderMinutes > 9 ? remainderMinutes :
				StringHelper.concatIntLeft(remainderMinutes, "0"));
		sb.append(":");
		sb.append(remainderSeconds > 9 ? remainderSeconds :
				StringHelper.concatIntLeft(remainderSeconds, "0"));
		return sb.toString();
	}

	/**
	 * Clears all series and rebuilds maxScale slots spaced zoomFactor seconds apart with
	 * sampleCount 0, 1, 2 and so on; maxScale 10 and zoomFactor 2 give timestamps now, now + 2000,
	 * up to now + 18000 ms. It also sets zoomX to 1, not to its default of 10.
	 */
	public final void resetTimeSlots() {
		zoomY = 1;
		zoomX = 1;
		listXLine.clear();
		timeSlots.clear();
		running = false;
		long timestamp = System.currentTimeMillis();
		lastTimestamp = timestamp;
		for (int i = 0; i < maxScale; i++) {
			SampleRecord newTimeSlot = new SampleRecord();
			newTimeSlot.timestamp = timestamp;
			newTimeSlot.sampleCount = i;
			timeSlots.add(newTimeSlot);
			timestamp += getZoomXNumber() * 1000;
		}
	}

	/**
	 * Returns the first series whose seriesIndex equals index, or null when the list is null,
	 * empty or has no match.
	 */
	public final ChartData findXLine(int index) {
		if (listXLine != null && listXLine.size() != 0) {
			for (int i = 0; i < listXLine.size(); i++) {
				if (((ChartData) listXLine.get(i)).seriesIndex == index) {
					return (ChartData) listXLine.get(i);
				}
			}
		}
		return null;
	}


	/**
	 * Steps zoomFactor 1 → 2 → 3 → 1, adding 2 to zoomX each step and returning zoomX to 10 on the
	 * wrap; starting from (10, 1), calls give (12, 2), (14, 3), then (10, 1). The new slot spacing
	 * applies as run() appends slots.
	 */
	public final void cycleZoom() {
		if (zoomFactor >= 3) {
			this.setZoomX(10);
			zoomFactor = 1;
		} else {
			this.setZoomX(this.getZoomX() + 2);
			zoomFactor++;
		}
	}

	/**
	 * Starts the scrolling process
	 */
	public final void startScroll() {
		// A call while already running does nothing, so run() is never posted twice; the first
		// tick comes 100 ms later.
		if (!running) {
			running = true;
			timeSlots.clear();
			long timestamp = System.currentTimeMillis();
			lastTimestamp = timestamp;
			for (int i = 0; i < maxScale; i++) {
				SampleRecord newTimeSlot = new SampleRecord();
				newTimeSlot.timestamp = timestamp;
				newTimeSlot.sampleCount = i;
				timeSlots.add(newTimeSlot);
				timestamp += getZoomXNumber() * 1000;
			}
			handler.postDelayed(this, 100);
		}
	}

	/**
	 * Stops the scrolling process
	 */
	public final void stopScroll() {
		// Passing null removes every pending callback and message on this handler, including the
		// posted run().
		handler.removeCallbacksAndMessages(null);
		running = false;
		// This also clears listXLine, so series must be set again after a stop.
		resetTimeSlots();
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		this.viewWidth = this.getWidth();
		// Integer division: a height of 500 gives bottomOffset 100 and chartHeight 400.
		bottomOffset = this.getHeight() / 5;
		this.chartHeight = this.getHeight() - this.getHeight() / 5;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);// 获取宽度
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);// 获取高度
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);// 获取宽度的测量模式
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		// The spec sizes are used whatever the measure mode, so the view takes the size the parent
		// passes.
		measuredWidth = widthSpecSize;
		measuredHeight = heightSpecSize;
		setMeasuredDimension(widthSpecSize,heightSpecSize); // 保存测量宽度和测量高度
	}

	/**
	 * 刻度线
	 */
	@Override
	public final void onDraw(Canvas canvas) {
		Paint p = this.paint;
		super.onDraw(canvas);
		p.setStyle(Paint.Style.FILL);
		// Axes come in pairs: index 0 sits at 75, index 1 at 83, index 2 at 158 and index 3 at
		// 166, so each odd axis is 8 px right of its even partner and each new pair is 75 px
		// further on.
		float prevX = leftMargin; // 初始化上一个点的X坐标，起始点在左边距位置
		//每条线画一个Y轴
		for (int i = 0; i < listXLine.size(); i++) {
			ChartData axisLine = (ChartData) listXLine
					.get(i);
			p.setColor(axisLine.lineColor);
			if (i % 2 == 0) {
				if (i == 0)
					prevX += 0;
				else
					prevX += leftMargin;
			} else {
				prevX += itemSpacing;
			}

			canvas.drawLine(prevX, topMargin, prevX, this.chartHeight + topMargin,
					this.paint);


			currentX = prevX;
			topY = topMargin;
			startX = prevX;
			baselineY = this.chartHeight + topMargin;

			float maxValueFloat = axisLine.computeMax();
			float minValueFloat = axisLine.computeMin();

			// 找出一个比给的最大小值大一点的数字和一个比最小值小一点的数字。
			float max = NumberRounder.roundUp(maxValueFloat);
			float min = NumberRounder.roundDown(minValueFloat);
			// This first calculation only builds diff, the full span from the rounded max down to
			// the rounded min clamped to at most 0, taken as absolute values.
			max = Math.abs(max);
			min = min > 0 ? 0 : min;
			min = Math.abs(min);
			float diff = max + min;

			max = NumberRounder.roundUp(maxValueFloat);
			min = NumberRounder.roundDown(minValueFloat);
			// With zoomY 1 the top stays at max; each further step lowers it by diff / 5, or
			// raises it when max is negative. If rounding gives max 100 and min −20, diff is 120,
			// so zoomY 2 gives a top of 76.
			float currentMax = max - diff / 5
					* (max < 0 ? -1 : 1)
					* (zoomY - 1);
			float currentMin = min > 0 ? 0 : min;
			topValue = currentMax;
			bottomValue = min;
			float ySpaceFloat = Math.round((currentMax - currentMin) * 100) / 100f;
			// The label step is a fifth of the span, both rounded to two decimals; a top of 100
			// and a bottom of 0 give a step of 20 and labels 100, 80, 60, 40, 20 and 0.
			float yValueSpace = Math.round(ySpaceFloat * 100 / 5) / 100f;

			// 每次增加多少Y距离 X轴
			float perHeightNumber = (this.chartHeight * 1f) / (5 * 1f);
			int MaxNumberInt = new BigDecimal(currentMax).intValue();
			int number = 2;
			// Labels keep two decimals while the integer part of the top value is below 10000, and
			// none from there up.
			if (MaxNumberInt < 10000) {
				number = 2;
			} else {
				number = 0;
			}
			BigDecimal yMinNumber = new BigDecimal(yValueSpace);
			if (this.showModel == Side.LEFT) {
				// 画Y轴左边的值
				for (int j = 0; j < 6; j++) {
					p.setColor(axisLine.lineColor);
					// Six ticks, j = 0 to 5, are spaced chartHeight / 5 apart from topMargin, so
					// the last one lands on baselineY.
					float currentY = j * perHeightNumber + topMargin;
					canvas.drawLine(prevX + 0, currentY, prevX - tickLength,
							currentY, paint);
					// 画Y轴上的值
					p.setColor(axisLine.lineColor);
					p.setStrokeWidth(0.5f);
					BigDecimal bigCurrentYValue = new BigDecimal(currentMax);
					String textCurrentYValue = bigCurrentYValue
							.setScale(number, RoundingMode.HALF_UP).toString();
					float textWidth = p.measureText(textCurrentYValue);
					// The next label is this value minus the step, computed through BigDecimal and
					// stored back as a float.
					currentMax = bigCurrentYValue.subtract(yMinNumber)
							.floatValue();
					// With one series, labels sit a third of the text size below their ticks. With
					// several, even axes put labels half a text size below each tick, except the
					// bottom one, which goes above. Odd axes sit itemSpacing further left, one and
					// a half text sizes below each tick, or half for the bottom tick.
					if (listXLine.size() == 1) {
						canvas.drawText(textCurrentYValue, prevX - tickLength
								- textWidth, currentY + textSize / 3f, paint);
					} else {
						if (i % 2 == 0) {
							int state = (j == 5) ? -1 : 1;
							canvas.drawText(textCurrentYValue, prevX
											- tickLength - textWidth, currentY
											+ state * textSize / 2f, paint);
						} else {
							int state = (j == 5) ? 1 : 3;
							canvas.drawText(textCurrentYValue, prevX
											- tickLength - textWidth - itemSpacing,
									currentY + state * textSize / 2f, paint);
						}
					}
				}

			}


		}

		// 画X轴 每个Y轴原点相连
		// 画X轴.底部线
		p.setColor(Color.parseColor("#8E8E8E"));
		// When the measured height equals the laid-out height, this y equals baselineY, the foot
		// of every axis.
		canvas.drawLine(startX, measuredHeight+topMargin - bottomOffset, measuredWidth,
				measuredHeight+topMargin - bottomOffset, paint);

		/**
		 * 画X坐标
		 */
		if (timeSlots.size() == 0 || listXLine.size() == 0)
			return;
		p.setColor(Color.parseColor("#8E8E8E"));
		float tempStart = startX;
		float textXValueWidth;
		float tempYValue = baselineY;
		// Width of one X slot: the space from the last axis to the right edge, split into maxScale
		// parts.
		float readWidth = ((measuredWidth * 1f - tempStart) / maxScale) * 1f;
		// 画每个刻度
		p.setColor(Color.parseColor("#A9A9A9"));
		p.setStrokeWidth(0.5f);
		// tempStart moves one slot right before drawing, so label k ends at startX + k × readWidth
		// and shows sampleCount × zoomFactor seconds.
		for (int k = 0; k < maxScale; k++) {
			tempStart += readWidth;
			String text = formatTime(((SampleRecord) timeSlots.get(k)).sampleCount
					* zoomFactor);
			textXValueWidth = p.measureText(text);
			canvas.drawText(text,
					tempStart - readWidth - textXValueWidth / 1, tempYValue
							+ topMargin, p);
		}
		// A closing label, right-aligned at the right edge, shows the slot after the last; with
		// slots 0 to 9 and zoomFactor 1 it stands for 10 seconds.
		String text = formatTime((zoomFactor)
				* (((SampleRecord) timeSlots.get(timeSlots.size() - 1)).sampleCount + 1));
		textXValueWidth = p.measureText(text);
		canvas.drawText(text, tempStart + readWidth - readWidth
				- textXValueWidth / 1, tempYValue
				+ topMargin, p);
		// 画线
		float pixelsPerMillisecondsPerPX = ((1f * viewWidth) - currentX)
				/ (timeWindow * 1000 * zoomFactor * (1f));
		for (int i = 0; i < listXLine.size(); i++) {
			ChartData line = (ChartData) listXLine.get(i);
			ArrayList myData = line.points;
			if (myData == null || myData.size() == 0) {
				continue;
			}
			p.setColor(line.lineColor);
			float highestValue = line.computeMax();
			float lowestValue = line.computeMin();
			// Uses the same range arithmetic as the axis pass, so points line up with their axis
			// labels.
			float max = NumberRounder.roundUp(highestValue);
			float min = NumberRounder.roundDown(lowestValue);
			max = Math.abs(max);
			min = min > 0 ? 0 : min;
			min = Math.abs(min);
			float diff = max + min;
			max = NumberRounder.roundUp(highestValue);
			min = NumberRounder.roundDown(lowestValue);
			float currentMax = max - diff / 5
					* (max < 0 ? -1 : 1)
					* (zoomY - 1);
			float currentMin = min > 0 ? 0 : min;
			// res is the visible span; below, one value unit maps to chartHeight / res pixels, so
			// 400 px over a span of 120 gives about 3.33 px per unit.
			float res = (currentMax - currentMin);
			float res1 = res / 5;
			float heightPercent = (this.chartHeight * 1f) / (5 * 1f);
			float perItemWidth = 0;
			float prevXPoint = currentX;
			float prevYPoint = tempYValue;
			p.setColor(line.lineColor);
			p.setStrokeWidth(1.5f);

			// 获取一条线最后一次记录的Y坐标
			prevYPoint = lastYs[i];
			// Falls back to the baseline when no earlier first-point Y was stored.
			if (prevYPoint == 0) {
				prevYPoint = tempYValue;
			}
			if (line.points == null || line.points.size() == 0) {
				continue;
			}
			// 画有数值数据的线条
			// 每次增加多少Y距离 X轴
			float perHeightNumberPercent = (1f * heightPercent)
					/ (1f * res1);

			// Resetting to the first point's time makes the first segment 0 px wide, so the series
			// starts at currentX and each later point sits (t − t0) × pixelsPerMillisecondsPerPX
			// further right.
			lastTimestamp = ((DataPoint) myData.get(0)).timestamp;

			boolean yAxisEnable = line.axisFixed;
			// When axisFixed is set, dashed red lines are drawn across the chart at line.yOffset
			// and line.scale. The yOffset line is drawn only when it is at or below topValue, and
			// the scale line only when it is at or above bottomValue; both limits come from the
			// last axis drawn, not from this series.
			if (yAxisEnable) {
				Paint paint2 = new Paint();
				paint2.setColor(Color.rgb(255, 0, 0));
				paint2.setStyle(Paint.Style.STROKE);
				paint2.setStrokeWidth(2f);
				PathEffect pe = new DashPathEffect(new float[] { 5, 3 }, 0);
				paint2.setPathEffect(pe);
				Path path = new Path();
				float max1 = line.yOffset;
				float min1 = line.scale;
				{
					float scaleMaxY = perHeightNumberPercent
							* (Math.abs(min) + max1);
					float maxY = tempYValue - scaleMaxY;
					if (max1 <= topValue) {
						path.moveTo(leftMargin, maxY);
						path.lineTo(measuredWidth, maxY);
						canvas.drawPath(path, paint2);
						path.reset();
					}
				}
				{
					if (min1>=bottomValue) {
						float scaleMinY = perHeightNumberPercent
								* (Math.abs(min) + min1);
						float minY = tempYValue - scaleMinY;
						path.moveTo(leftMargin, minY);
						path.lineTo(measuredWidth, minY);
						canvas.drawPath(path, paint2);
					}
				}
			}
				Path path = linePath;
				path.reset();
				// The path starts at the previous frame's first-point Y; since startX equals
				// currentX, the first segment is a vertical join up or down to the current first
				// point.
				path.moveTo(startX, prevYPoint);
				for (int j = 0; j < myData.size(); j++) {
					float YValue = ((DataPoint) myData.get(j)).value;
					long timestamp = ((DataPoint) myData.get(j)).timestamp;
					float scaledY = Math.abs(YValue);
					float yHeight = 0;
					// Values are measured up from the baseline by adding the magnitude of min;
					// with min −20, a value of 30 maps to 50 units and −5 maps to 15 units, and a
					// point above the chart is clamped to topY.
					if (YValue > 0) {
						yHeight = scaledY + Math.abs(min);
					} else {
						yHeight = YValue - min;
					}
					long totalMillis = timestamp - lastTimestamp;
					float realY = tempYValue - yHeight * perHeightNumberPercent;
					perItemWidth = (1f * totalMillis) * pixelsPerMillisecondsPerPX;
					float nextXPoint = prevXPoint + perItemWidth;
					float nextYPoint = realY < topY ? topY : realY;
					lastTimestamp = timestamp;
					path.lineTo(nextXPoint, nextYPoint);
					prevXPoint = nextXPoint;
					// Stores the first point's Y for the next frame's starting join.
					if (j == 0)
						lastYs[i] = nextYPoint;
				}
				p.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);
		}

	}

	/**
	 * Eight preset colours, the same count as the lastYs slots.
	 */
	public static final int[] lineColors = new int[]{Color.parseColor("#FF0000"),
			Color.parseColor("#D84591"), Color.parseColor("#FFA527"),
			Color.parseColor("#CDCD00"), Color.parseColor("#00C832"),
			Color.parseColor("#128AC6"), Color.parseColor("#9D00FF"),
			Color.parseColor("#FF24F0")};

    @Override
    public final void run() {
        // While paused, the slots and points are left as they are and the check repeats every 50
        // ms.
        if (paused) {
            handler.postDelayed(this, 50);
            return;
        }

        // 对时差过大的时间轴点进行排除
        long currentTimestamp = System.currentTimeMillis();
        int timeSlotsCount;
        // timeSlots must be non-empty here; startScroll fills it with maxScale slots before the
        // first post.
        long timeDiff = currentTimestamp - ((SampleRecord) timeSlots.get(0)).timestamp;

        // The oldest slot is dropped once it is older than (timeWindow − 1) × zoomFactor seconds,
        // i.e. 9 s at zoom 1. The new slot lies zoomFactor seconds after the last one.
        if (timeDiff > (timeWindow - 1) * zoomFactor * 1000) {
            timeSlots.remove(0);

            // Add a new scale Item
            currentTimestamp = System.currentTimeMillis();
            timeSlotsCount = timeSlots.size();
            int sampleCount = 1;

            // When no slot is left, the new slot starts at sampleCount 1 and the current time.
            if (timeSlotsCount > 0) {
                // Get the current largest ID and highest timestamp
                sampleCount = ((SampleRecord) timeSlots.get(timeSlots.size() - 1)).sampleCount + 1;
                currentTimestamp = ((SampleRecord) timeSlots.get(timeSlots.size() - 1)).timestamp + zoomFactor * 1000;
            }

            SampleRecord newTimeSlot = new SampleRecord();
            newTimeSlot.sampleCount = sampleCount;
            newTimeSlot.timestamp = currentTimestamp;
            timeSlots.add(newTimeSlot);
        }

        for (int i = 0; i < listXLine.size(); i++) {
            ChartData line = (ChartData) listXLine.get(i);
            // This value is in seconds despite its name; zoomFactor 2 gives 20, so points more
            // than 20100 ms old are removed below.
            final long timeWindowMillis = (long) zoomFactor * timeWindow;
            Iterator it = line.points.iterator();
            long timestamp = System.currentTimeMillis();
            // 从最早的数据点开始移除超出时间窗口的点，遇到未超出的点即停止
            while(it.hasNext()) {
                DataPoint point = (DataPoint) it.next();
                long diff = timestamp - point.timestamp;
                if (diff > timeWindowMillis * 1000L + 100L) {
                    // The early stop relies on points being stored in time order, oldest first.
                    it.remove();
                } else {
                    break;
                }
            }
        }
        invalidate();
        // Reposting every 10 ms redraws about 100 times a second until stopScroll removes the
        // callback.
        handler.postDelayed(this, 10);
    }
}
