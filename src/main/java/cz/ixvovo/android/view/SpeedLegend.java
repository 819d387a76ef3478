/*
 * Draws a speed-scale legend. The constructor reads two styled attributes, then picks and scales a
 * background bitmap and fixes its center. onDraw paints that bitmap, then evenly spaced speed
 * labels with a " km/h" unit, plus the maximum speed at the far end. setupSpeedLegend stores the
 * maximum and invalidates, so each redraw rebuilds all labels from it, and onMeasure sizes the
 * view to the bitmap.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;

import java.util.Locale;

public class SpeedLegend extends View {

    private static final String UNIT = " km/h";
    private final TextPaint text;
    private final Bitmap bacgkround;
    /**
     * -1 means no maximum has been set yet: onDraw then draws only the "0.0" label and skips the
     * maximum label, which needs a positive value.
     */
    private double maxSpeed = -1;
    private Rect unit = new Rect();
    private Rect speed = new Rect();
    /**
     * Center of this legend's own bitmap, set in the constructor for every orientation.
     */
    private int CENTER_X ;
    private int CENTER_Y;

    private float mScaleBitmap;
    private float mOrientation;
    public SpeedLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DistanceSettingsView,
                0, 0);
        // attribute index 1: bitmap scale, index 0: orientation
        mScaleBitmap = a.getFloat(1, 1);
        mOrientation = a.getInt(0, 0);
        a.recycle();
        // Orientations 0 and 1 pick the portrait or landscape drawable and stretch only its height
        // by the scale factor, keeping the width; any other value uses the portrait drawable
        // unscaled.
        if (mOrientation==0) {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.speed_legend);
            bacgkround = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth(),(int) (bitmap.getHeight()*mScaleBitmap), false);
            CENTER_X = bacgkround.getWidth()/2;
            CENTER_Y = bacgkround.getHeight()/2;
        } else if (mOrientation==1) {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.speed_legend_landscape);
            bacgkround = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth(),(int) (bitmap.getHeight()*mScaleBitmap), false);
            CENTER_X = bacgkround.getWidth()/2;
            CENTER_Y = bacgkround.getHeight()/2;
        } else {
            bacgkround = BitmapFactory.decodeResource(this.getResources(), R.drawable.speed_legend);
            CENTER_X = bacgkround.getWidth()/2;
            CENTER_Y = bacgkround.getHeight()/2;
        }

        text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(KJPda.convertToSp(9));
        text.setColor(0xffffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bacgkround, 0, 0, null);
        // With the origin at the bitmap's center, every label position below is relative to it, so
        // the first label starts half the length back from the center, plus 3 dp.
        canvas.translate(CENTER_X, CENTER_Y);
        if (mOrientation == 0) {
            // Rotating by -90 degrees lays the text along the bitmap's height, so this branch
            // takes the length and the item count from the height instead of the width.
            canvas.rotate(-90, 0, 0);
            int numberOfItems = 3;
            if (bacgkround.getHeight() <= 190)
                numberOfItems = 2;
            int start = -bacgkround.getHeight() / 2 + KJPda.convertToDp(3);

            for (int i = 0; i < numberOfItems; i++) {
                // Labels sit at fractions i/(n+1) of the maximum: with three items and maxSpeed
                // 120 they read 0.0, 30.0 and 60.0, and the top value is drawn separately. The
                // zero label always shows and the others only when positive.
                if (maxSpeed / (numberOfItems + 1) * i > 0 || i == 0) {
                    // Adding 0.0 turns the -0.0 that a negative maximum times zero gives into 0.0,
                    // so the label never reads "-0.0".
                    String speedString = String.format(Locale.getDefault(), "%.1f", maxSpeed / (numberOfItems + 1) * i + 0.0);
                    // The typeface is set before measuring because getTextBounds depends on it, so
                    // the bold number and the normal unit are each measured in their own style.
                    text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    text.getTextBounds(speedString, 0, speedString.length(), speed);
                    canvas.drawText(speedString, start, speed.height() / 2 - KJPda.convertToDp(0.5f), text);
                    text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    text.getTextBounds(UNIT, 0, UNIT.length(), unit);
                    canvas.drawText(UNIT, start + speed.width(), unit.height() / 2, text);
                    // The next label starts after this number, its unit and a 35 dp gap.
                    start += unit.width() + speed.width() + KJPda.convertToDp(35);
                }
            }

            if (maxSpeed > 0) {
                // The maximum is right-aligned 4 dp from the far edge: the unit ends there and the
                // number, printed with Double.toString (for example "120.0"), sits just before it.
                start = bacgkround.getHeight() / 2 - KJPda.convertToDp(4);
                text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                text.getTextBounds(UNIT, 0, UNIT.length(), unit);
                canvas.drawText(UNIT, start - unit.width(), unit.height() / 2 - KJPda.convertToDp(0.5f), text);

                text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                text.getTextBounds(""+maxSpeed, 0, (""+maxSpeed).length(), speed);
                canvas.drawText(""+maxSpeed, start - speed.width() - unit.width(), speed.height() / 2 - KJPda.convertToDp(0.5f), text);
            }
        } else {
            // Unrotated layout: the same steps, measured along the bitmap's width.
            int numberOfItems = 3;
            if (bacgkround.getWidth() <= 190)
                numberOfItems = 2;
            int start = -bacgkround.getWidth() / 2 + KJPda.convertToDp(3);

            for (int i = 0; i < numberOfItems; i++) {
                if (maxSpeed / (numberOfItems + 1) * i > 0 || i == 0) {
                    String speedString = String.format(Locale.getDefault(), "%.1f", maxSpeed / (numberOfItems + 1) * i + 0.0);
                    text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    text.getTextBounds(speedString, 0, speedString.length(), speed);
                    canvas.drawText(speedString, start, speed.height() / 2 - KJPda.convertToDp(0.5f), text);
                    text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    text.getTextBounds(UNIT, 0, UNIT.length(), unit);
                    canvas.drawText(UNIT, start + speed.width(), unit.height() / 2, text);
                    start += unit.width() + speed.width() + KJPda.convertToDp(35);
                }
            }

            if (maxSpeed > 0) {
                start = bacgkround.getWidth() / 2 - KJPda.convertToDp(4);
                text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                text.getTextBounds(UNIT, 0, UNIT.length(), unit);
                canvas.drawText(UNIT, start - unit.width(), unit.height() / 2 - KJPda.convertToDp(0.5f), text);

                text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                text.getTextBounds(""+maxSpeed, 0, (""+maxSpeed).length(), speed);
                canvas.drawText(""+maxSpeed, start - speed.width() - unit.width(), speed.height() / 2 - KJPda.convertToDp(0.5f), text);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer halving in the constructor makes an odd side one pixel smaller: width 101 gives
        // CENTER_X 50 and a measured width of 100.
        setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
    }

    public void setupSpeedLegend(double maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }
}
