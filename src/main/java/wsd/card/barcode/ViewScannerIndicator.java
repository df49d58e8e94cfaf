/*
 * Overlay view that draws the scan frames and flashes square marks at given result points.
 * onSizeChanged derives both frame rectangles from the view size, and onDraw outlines whichever
 * frames are enabled with corner brackets. resetASMarkResultPoint places the marks from points
 * given as fractions of the view, and onDraw then fades them in repeatedly by invalidating itself
 * until the splash count runs out. addPossibleResultPoint only stores candidate points in a
 * bounded, synchronized list.
 */
package wsd.card.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import wsd.card.barcode.camera.ScannerFrameUtil;
import wsd.common.base.uti.MyDebug;
import wsd.funny.card.R;

/**
 * This view is overlaid on top of the camera preview. It draws the scan frames
 * and the flashing marks of found result points.
 *
 */
public class ViewScannerIndicator extends View {

	/**
	 * Number of fade cycles left to run after the marks are reset.
	 */
	private static final int SPLASH_COUNT = 5 ;
	private static final int MAX_RESULT_POINTS = 5;
	private static final int MAX_MARK_COUNT = 6 ;
	private static final int MARK_DIM = 20 ;
	/**
	 * Full fade period in ms; each ramp from transparent to opaque takes half of it.
	 */
	private static final long ALPHA_DUR = 1000L ;
	
	/**
	 * Start of the current fade ramp, in AnimationUtils time.
	 */
	private long lastAnimTime = 0 ;
	private int splashCount = SPLASH_COUNT ;
	private Paint paint;
	private List<ResultPoint> possibleResultPoints;
	private List<ResultPoint> lastPossibleResultPoints;
	/**
	 * Fixed pools of MAX_MARK_COUNT points and alphas; only the first asMarkCount entries are
	 * drawn.
	 */
	private Point[] asMarks ;
	private int[] asAlpha ;
	private int asMarkCount ;
	private boolean showFrameBarcode = true ;
	private boolean showFrameASheet = false ;
	/**
	 * Both stay null until the first size change, which is why onDraw checks them before drawing
	 * frames.
	 */
	private Rect frameAsheet ;
	private Rect frameBarcodeScan ;
	
	public ViewScannerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doInit() ;
	}
	public ViewScannerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit() ;
	}
	public ViewScannerIndicator(Context context) {
		super(context);
		doInit() ;
	}
	
	private void doInit(){
		paint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
		paint.setColor(getResources().getColor(R.color.actionbar_bg));
		
		possibleResultPoints = new ArrayList<ResultPoint>(MAX_RESULT_POINTS);
		lastPossibleResultPoints = null;
		
		asMarks = new Point[MAX_MARK_COUNT] ;
		for(int i=0; i<MAX_MARK_COUNT; ++i){
			asMarks[i] = new Point() ;
		}
		asAlpha = new int[MAX_MARK_COUNT] ;
	}
	
	public void setFramASheetShow(boolean show){
		showFrameASheet = show ;
		invalidate();
	}
	
	public void setFramBarcodeShow(boolean show){
		showFrameBarcode = show ;
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Point pt = new Point(w,h) ;
		// The frames depend only on the view's width and height.
		frameAsheet = ScannerFrameUtil.getFrameASheetWithBounds(pt);
		frameBarcodeScan = ScannerFrameUtil.getFrameBarcodeWithBounds(pt);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		if( width<=0 || height<=0 )
			return ;

		// draw frame
		if(frameAsheet != null && frameBarcodeScan != null){
			// the marks below leave the paint green and faded: the frames take their colour again
			paint.setColor(getResources().getColor(R.color.actionbar_bg));
			// Each enabled frame is first outlined and then gets filled corner brackets.
			paint.setStyle(Paint.Style.STROKE);
			if(showFrameASheet){
				canvas.drawRect(frameAsheet, paint);
				paint.setStyle(Paint.Style.FILL);
				// border draw
				canvas.drawRect(frameAsheet.left-10, frameAsheet.top-10, frameAsheet.left + 50, frameAsheet.top, paint);
				// Each bracket arm is 10 pixels thick and 60 pixels long, running from 10 outside
				// the corner to 50 along the edge.
				canvas.drawRect(frameAsheet.left-10, frameAsheet.top-10, frameAsheet.left, frameAsheet.top + 50, paint);
				canvas.drawRect(frameAsheet.left-10, frameAsheet.bottom-50, frameAsheet.left, frameAsheet.bottom+10, paint);
				canvas.drawRect(frameAsheet.left-10, frameAsheet.bottom, frameAsheet.left+50, frameAsheet.bottom + 10, paint);
				canvas.drawRect(frameAsheet.right-50, frameAsheet.bottom, frameAsheet.right+10, frameAsheet.bottom + 10, paint);
				canvas.drawRect(frameAsheet.right, frameAsheet.bottom-50, frameAsheet.right+10, frameAsheet.bottom + 10, paint);
				canvas.drawRect(frameAsheet.right-50, frameAsheet.top-10, frameAsheet.right+10, frameAsheet.top, paint);
				canvas.drawRect(frameAsheet.right, frameAsheet.top-10, frameAsheet.right+10, frameAsheet.top + 50, paint);
				
				// inner corner squares
				canvas.drawRect(frameAsheet.left+30, frameAsheet.top+30, frameAsheet.left+90, frameAsheet.top+90, paint);
				// Inner squares are 60 by 60, inset 30 pixels from each corner.
				canvas.drawRect(frameAsheet.right-90, frameAsheet.top+30, frameAsheet.right-30, frameAsheet.top+90, paint);
				canvas.drawRect(frameAsheet.left+30, frameAsheet.bottom-90, frameAsheet.left+90, frameAsheet.bottom-30, paint);
				canvas.drawRect(frameAsheet.right-90, frameAsheet.bottom-90, frameAsheet.right-30, frameAsheet.bottom-30, paint);
			}
			
			if(showFrameBarcode){
				canvas.drawRect(frameBarcodeScan, paint);
				paint.setStyle(Paint.Style.FILL);
				// border draw
				canvas.drawRect(frameBarcodeScan.left-10, frameBarcodeScan.top-10, frameBarcodeScan.left + 50, frameBarcodeScan.top, paint);
				canvas.drawRect(frameBarcodeScan.left-10, frameBarcodeScan.top-10, frameBarcodeScan.left, frameBarcodeScan.top + 50, paint);
				canvas.drawRect(frameBarcodeScan.left-10, frameBarcodeScan.bottom-50, frameBarcodeScan.left, frameBarcodeScan.bottom+10, paint);
				canvas.drawRect(frameBarcodeScan.left-10, frameBarcodeScan.bottom, frameBarcodeScan.left+50, frameBarcodeScan.bottom + 10, paint);
				canvas.drawRect(frameBarcodeScan.right-50, frameBarcodeScan.bottom, frameBarcodeScan.right+10, frameBarcodeScan.bottom + 10, paint);
				canvas.drawRect(frameBarcodeScan.right, frameBarcodeScan.bottom-50, frameBarcodeScan.right+10, frameBarcodeScan.bottom + 10, paint);
				canvas.drawRect(frameBarcodeScan.right-50, frameBarcodeScan.top-10, frameBarcodeScan.right+10, frameBarcodeScan.top, paint);
				canvas.drawRect(frameBarcodeScan.right, frameBarcodeScan.top-10, frameBarcodeScan.right+10, frameBarcodeScan.top + 50, paint); 
			}
		}
		

		if (asMarks != null && asMarkCount > 0) { // mark current point
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.GREEN);
			
			// While less than ALPHA_DUR/2 ms has passed since lastAnimTime, alpha rises linearly
			// from 0 to 1; at or past that point a new ramp starts and one splash is used up.
			// Example: 250 ms in gives 2*250/1000 = 0.5, so the next alpha is 127.
			long currAnimTime = AnimationUtils.currentAnimationTimeMillis() ;
			long durDiv = currAnimTime - lastAnimTime ;
			float alphaRate = 1.0f ;
			if(2*durDiv < ALPHA_DUR){ // half of ALPHA_DUR, during fade
				alphaRate = (float) (2.0 * durDiv / ALPHA_DUR) ;
			}else { // end to reset ;
				lastAnimTime = currAnimTime ;
				splashCount -- ;
			}
			// Each mark is drawn with the alpha computed on the previous frame, so the first draw
			// after a reset is fully opaque.
			for (int p=0; p<asMarkCount; ++p) {
				paint.setAlpha(asAlpha[p]);
				canvas.drawRect(asMarks[p].x - MARK_DIM/2, 
						asMarks[p].y - MARK_DIM/2, 
						asMarks[p].x + MARK_DIM/2, 
						asMarks[p].y + MARK_DIM/2, paint);
				asAlpha[p] = (int) (255 * alphaRate) ;
			}
			// keep animating while splashes remain
			if (splashCount >= 0) {
				// Redraws continue until splashCount drops below zero, after six decrements from
				// SPLASH_COUNT.
				invalidate();
			}
		}
	}
	
	public void setDrawing(boolean drawing){
		
	}
	
	/**
	 * Expects at most MAX_MARK_COUNT points, the size of asMarks and asAlpha; nothing is set until
	 * the view has been laid out.
	 */
	public void resetASMarkResultPoint(ResultPoint[] points) {
		asMarkCount = 0;
		if (points != null && points.length > 0 && getHeight() > 0 &&  getWidth() > 0) {
			asMarkCount = points.length ;
			for(int i=0; i<asMarkCount; ++i){
				asAlpha[i] = 255 ;
				// Point coordinates are fractions of the view size, for example x = 0.25 on an
				// 800-pixel-wide view gives 200.
				asMarks[i].x = (int) (points[i].getX() * getWidth());
				asMarks[i].y = (int) (points[i].getY() * getHeight());
			}
			// Restarts the flashing, and invalidate below starts the draw loop.
			splashCount = SPLASH_COUNT ;
		}
		invalidate();
	}
	
	public void addPossibleResultPoint(ResultPoint point) {
		MyDebug.i("addPossibleResultPoint:" + point);
		List<ResultPoint> points = possibleResultPoints;
		// Locks the list because callers may come from a thread other than the UI thread.
		synchronized (points) {
			points.add(point);
			int size = points.size();
			// With MAX_RESULT_POINTS 5, a sixth point clears the oldest 6 - 2 = 4 entries and
			// leaves the newest two.
			if (size > MAX_RESULT_POINTS) {
				// trim it
				points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
			}
		}
	}
}
