/*
 * Draws a vertical distance slider: a background strip aligned to the right edge, a handle whose
 * height encodes the distance, and a bubble on the left that shows the value in metres level with
 * the handle. Touches in the strip's column set the distance through heightToDistance, which keeps
 * it between 500 and 10000, and then redraw. When drawing, distanceToHeight maps the distance back
 * to a y position. The strip bounds used for hit-testing are written into rect during onDraw, so
 * touch handling relies on an earlier draw. The listener hears the value only when a gesture ends.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;

public class DistanceSettingsView extends View {

    public interface OnDistanceChangeListener {
        public void onDistanceChange(int distance);
    }

    private Rect textRect = new Rect();
    private boolean hasHandle;
	private String distanceTxt;
	private int distance = 5000;
	/**
	 * Scratch coordinates that onDraw overwrites step by step; no other method reads them.
	 */
	private float posX;
	private float posY;
	private float mScaleBitmap;
	/**
	 * touchMin is the y of the smallest distance, near the strip's bottom, and touchMax the y of
	 * the largest; screen y grows downward, so touchMin is normally greater than touchMax.
	 */
	private float touchMin;
	private float touchMax;
	
	private final Bitmap bcg;
	private final Bitmap handle;
	private final Bitmap bubble;
	private final TextPaint text;
	private RectF rect;
	private OnDistanceChangeListener mListener;
	
	public DistanceSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.DistanceSettingsView, 0, 0);
        try {
            // The float at index 1 of the DistanceSettingsView styleable scales only the
            // background's height, and the default of 1 leaves it unchanged; the finally block
            // recycles the TypedArray even if reading throws.
            mScaleBitmap = a.getFloat(1, 1);
        } finally {
            a.recycle();
        }
        
        Bitmap bcgTmp = BitmapFactory.decodeResource(getResources(), R.drawable.distance_settings_bcg);
        bcg = Bitmap.createScaledBitmap(bcgTmp, bcgTmp.getWidth(), (int)(bcgTmp.getHeight()*mScaleBitmap), false);
        handle = BitmapFactory.decodeResource(getResources(), R.drawable.distance_settings_handle);
        bubble = BitmapFactory.decodeResource(getResources(), R.drawable.distance_settings_bubble);
        
        rect = new RectF();
        
        touchMax = KJPda.convertToDp(20);
        touchMin = bcg.getHeight()-KJPda.convertToDp(10);

        text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		text.setTextSize(KJPda.convertToSp(12));
		text.setColor(Color.parseColor("#3F85A0"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Right-aligns the strip; onMeasure reserves the space to its left for the bubble.
		posX = getWidth()-bcg.getWidth();
        canvas.drawBitmap(bcg, posX, 0, null);
        
        // Strip bounds kept for onTouchEvent's hit test.
        rect.left = posX; rect.right = posX+bcg.getWidth();
        rect.top = 0; rect.bottom = bcg.getHeight();
        
        posX = posX+bcg.getWidth()/(float)2 - handle.getWidth()/(float)2 - 0.7f;
        // The handle's bottom edge sits at the y that distanceToHeight gives for the distance.
        posY = distanceToHeight(distance)-handle.getHeight();
        canvas.drawBitmap(handle, posX, posY, null);
        
        // Centres the bubble vertically on the handle.
        posY = posY+handle.getHeight()/2-bubble.getHeight()/2;
        canvas.drawBitmap(bubble, 0, posY, null);
        
		distanceTxt = distance+" m";
		text.getTextBounds(distanceTxt, 0, distanceTxt.length(), textRect);
		// Centres the text in the bubble; drawText takes a baseline, so the baseline goes half the
		// text height below the bubble's centre.
		canvas.drawText(distanceTxt, bubble.getWidth()/2f-textRect.width()/2f, posY+bubble.getHeight()/2f+textRect.height()/2f, text);
	}
	
	/**
	 * Only stores the value: it appears on the next draw and does not notify the listener.
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public void setOnDistanceChangeListener(OnDistanceChangeListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Linear map with 500 at touchMin and 10000 at touchMax; with touchMax 20 and touchMin 200,
	 * distance 5000 gives 200 - 180*4500/9500 ≈ 114.7.
	 */
	private float distanceToHeight(int distance) {
                return -(touchMin - touchMax) * ((distance - 500) / (float)9500) + touchMin;
	}
	
	/**
	 * Inverse of distanceToHeight, clamped: y at or above touchMax gives 10000, y at or below
	 * touchMin gives 500; with touchMax 20 and touchMin 200, y 110 gives change 90/180 = 0.5 and
	 * distance 5250.
	 */
	private int heightToDistance(float height) {
        	float change = (( Math.abs( (height-touchMin) / (touchMin-touchMax) )));
        	
        	if(height <= touchMax) return 10000;
        	else if(height >= touchMin) return 500;
        	else return (int) ( (9500)*change + 500 );
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; the width is the strip, a fixed gap and the bubble
        // side by side.
        int desiredWidth = bcg.getWidth()+KJPda.convertToDp(15)+bubble.getWidth();
        int desiredHeight = bcg.getHeight();
 
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// Only x is checked, against the strip column; any y is accepted because
				// heightToDistance clamps it.
				hasHandle = event.getX() >= rect.left && event.getX() <= rect.right;
				if (hasHandle) {
                    distance = heightToDistance(event.getY());
                    invalidate();
                }
			} break;
			case MotionEvent.ACTION_MOVE: {
				hasHandle = event.getX() >= rect.left && event.getX() <= rect.right;
                if (hasHandle) {
                    distance = heightToDistance(event.getY());
                    invalidate();
                }
			} break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// Reports the final distance once per gesture, even when nothing moved.
				if (mListener != null) mListener.onDistanceChange(distance);
				hasHandle = false;
			} break;
		}		
		// Consuming every event keeps the gesture's later MOVE and UP events coming to this view.
		return true;
	}
}
