/*
 * Draws a vertical wheel of text rows whose current index is the scroll offset divided by the item
 * height. A drag scrolls the content, and on release the wheel either flings through the Scroller
 * or snaps to the nearest row. computeScroll advances each animation frame and starts the snap
 * once a fling ends. Every scroll passes through the scrollTo override, which updates the index
 * and tells the change listener. Rows come from a TextGenerator by index, or repeat the default
 * text when none is set, and onMeasure sets the item height that scrolling and drawing both depend
 * on.
 */
package wsd.card.engine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.TextView;

import wsd.funny.card.R;

public class VerticalTextSpinner extends TextView {
	
	enum TOUCH_GESTRUE { IDLE, DWON,FLINGE };
	public interface OnChangedListener {
		void onChanged(VerticalTextSpinner spinner, int oldVal, int newVal);
	}
	
	/**
	 * Supplies row text for any integer index, including negative ones, since scrolling is
	 * unbounded; getStringCount only decides which rows are highlighted.
	 */
	public interface TextGenerator {
		int getStringCount();
		String getStringByIndex(int index);
	}
	private OnChangedListener mListener = null;
	private TextGenerator mTextGenerator = null;
	private String mDefaultString = null;
	private String[] mTextValue = null;

	
	private int mTouchSlop;
	private int mMaximumVelocity, mMinimumVelocity;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private Paint mPaint;
	
	static final int SELECTED_COLOR = Color.BLUE;
	/**
	 * Visible rows, from the dpVisibleRows attribute or 5; the other sizes below are derived from
	 * it in the constructor.
	 */
	public int ITEM_COUNT;
	public int HALF_ITEM_COUNT;
	public int  BUFFER_COUNT;
	public int  TOTAL_BUFFER_SIZE;
	
	private int mBufferStart = BUFFER_COUNT - 1;
	private int mSrcIndex = 0;
	/**
	 * Pixel height of one row, set by onMeasure; it is 0 before the first measure.
	 */
	private int mMeasuredItemHeight = 0;
	private PointF mLastTouchPos = new PointF();
	/**
	 * Scroll offsets are mirrored here so the index and the snap work from the values passed to
	 * scrollTo.
	 */
	private int mSelfScrollX = 0;
	private int mSelfScrollY = 0;
	private static final String emptyString = "Default Str" ;
	
	/**
	 * FLINGE marks a running fling so that computeScroll snaps when it ends.
	 */
	TOUCH_GESTRUE mTouchMode = TOUCH_GESTRUE.IDLE;
	
	public VerticalTextSpinner(Context context) {
    	this(context, null);
	}
	
    public VerticalTextSpinner(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);                     
    }
    
    public VerticalTextSpinner(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);
    	if(attrs==null) 
    		ITEM_COUNT = 5;
    	else{
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomerDatePicker);
			ITEM_COUNT = typedArray.getInt(R.styleable.CustomerDatePicker_dpVisibleRows, 5);
			typedArray.recycle();
		}
    	
    	// For 5 rows this is 3, so onDraw draws 7 rows: the 5 visible ones plus one partly shown
    	// above and one below.
    	HALF_ITEM_COUNT=ITEM_COUNT/2+1;
    	BUFFER_COUNT = 2;
    	// For 5 rows: 2 + 5 + 2 = 9 buffer slots.
    	TOTAL_BUFFER_SIZE = BUFFER_COUNT + ITEM_COUNT + BUFFER_COUNT;
    	doInitial();
    }
    
    public void setOnChangeListener(OnChangedListener listener) {
    	mListener = listener;
    }
    
    public void setTextGenerator(TextGenerator tTextGenerator){
    	mTextGenerator = tTextGenerator;
    	
    	// Fills the buffer with generator strings for indices from -BUFFER_COUNT upward, -2 to 6
    	// with 5 rows, then scrolls to offset 0 so the wheel starts at index 0; the generator must
    	// not be null.
    	int tStartIndex = 0 - BUFFER_COUNT;
    	for(int i=0;i<TOTAL_BUFFER_SIZE;i++){
    		mTextValue[i] = mTextGenerator.getStringByIndex(tStartIndex);
    		tStartIndex++;
    	}
    	
    	scrollTo(0, 0);
    	invalidate();
    }
    
    private void doInitial(){
    	// Text from the layout becomes the default row text and sets the measured width; empty
    	// text falls back to a fixed string.
    	mDefaultString = getText().toString();
    	if(TextUtils.isEmpty(mDefaultString))
    		mDefaultString = emptyString;
    	
    	mTextValue = new String[TOTAL_BUFFER_SIZE];
    	String tDebugStr = "String:";
    	for(int i=0;i<TOTAL_BUFFER_SIZE;i++)
    		mTextValue[i] = tDebugStr + i;
    	
    	mScroller = new Scroller(getContext());   
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());  
        // Fling threshold and cap, in pixels per second, scaled for the screen density.
        mTouchSlop = ViewConfiguration.getTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // smaller spinners use the compact background
        if(ITEM_COUNT>=5)
        	mTopShadow = getContext().getResources().getDrawable(R.drawable.customer_date_bg);
        else
        	mTopShadow = getContext().getResources().getDrawable(R.drawable.customer_date_bg_small);

        mGradientDrawableUp = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[]{0x8800000D, 0x118E8E8E, 0x00FFFFFF});
        mGradientDrawableDown = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[]{0x00FFFFFF, 0x118E8E8E, 0x8800000D});
        mGradientDrawableCenter = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[]{0x55A4A5D0, 0x55A4A5D0, 0x559E9FC8, 0x559E9FC8, 0xFFA4AED0});

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
    }
    
    private GradientDrawable mGradientDrawableUp, mGradientDrawableDown,mGradientDrawableCenter;  
    Drawable mTopShadow;

    /**
     * Every drag step is allowed to scroll.
     */
    private boolean startScrollIfNeeded(int deltaY){
    	return true;
    }
    
    @Override
    public void scrollTo(int x, int y) {
    	mSelfScrollX = x;
    	mSelfScrollY = y ;
    	// The index truncates toward zero, so negative offsets between 0 and -1 item still map to
    	// index 0. Before the first measure the item height is 0, and the index is then 0. A new
    	// index is reported to the change listener.
    	int tOldIndex = mSrcIndex;
    	mSrcIndex = mMeasuredItemHeight==0?0:mSelfScrollY/mMeasuredItemHeight;
    	if(mListener != null && tOldIndex != mSrcIndex)
    		mListener.onChanged(this, tOldIndex, mSrcIndex);
    	// The index and the listener update before the view actually moves, so a listener that
    	// reads getScrollY still sees the old offset.
    	super.scrollTo(x, y);
    }
    
    /**
     * Snaps to the nearest item: a remainder over half an item scrolls on to the next boundary
     * away from zero, otherwise it scrolls back. Requires a measured, non-zero item height.
     */
    private void smoothBoundary(){
    	int tDiv = mSelfScrollY%mMeasuredItemHeight;
    	if(tDiv!=0){
        	Log.i("XXX", "smoothBoundary,tDiv"+tDiv);
        	// Resetting the mode stops computeScroll from snapping again when this snap ends.
        	mTouchMode = TOUCH_GESTRUE.IDLE;
        	
        	// Example with an item height of 40: offset 70 leaves 30, more than half, so it
        	// scrolls +10 to 80; offset -70 leaves -30 and scrolls -10 to -80; offset 50 leaves 10
        	// and scrolls back to 40.
        	if(Math.abs(tDiv)*2.0f>mMeasuredItemHeight)
        		mScroller.startScroll(mSelfScrollX, mSelfScrollY, 0, Integer.signum(tDiv)*mMeasuredItemHeight - tDiv);
        	else
        		mScroller.startScroll(mSelfScrollX, mSelfScrollY, 0, -tDiv);
        	invalidate();
    	}
    }  
    @Override  
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction(); 
        // One tracker serves a whole gesture; it is created lazily and released on up or cancel.
        if (mVelocityTracker == null) {  
            mVelocityTracker = VelocityTracker.obtain();  
        }  
        
        mVelocityTracker.addMovement(ev); 
        

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A touch stops a running fling or snap, so the drag takes over from it.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            requestFocus();
            mLastTouchPos.x = ev.getX();  
            mLastTouchPos.y = ev.getY();
            mTouchMode = TOUCH_GESTRUE.DWON;
            break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        	// A unit of 400 gives pixels per 400 ms, and the result is capped at a third of the
        	// maximum fling velocity before it is compared with the minimum.
        	final int velocityUnit = 400;
        	  
        	final VelocityTracker velocityTracker = mVelocityTracker;  
            velocityTracker.computeCurrentVelocity(velocityUnit, mMaximumVelocity/3);  
            int initialVelocity = (int) velocityTracker.getYVelocity();
            Log.i("XXX", "initialVelocity:"+initialVelocity);
            Log.i("XXX", "mMinimumVelocity:"+mMinimumVelocity);
            // A release faster than the minimum flings; a slower one snaps straight to the nearest
            // row.
            if (Math.abs(initialVelocity) > mMinimumVelocity) {  
            	mTouchMode = TOUCH_GESTRUE.FLINGE;
                // The velocity is negated because a finger moving down scrolls toward lower
                // indices, as in the move step; the limits are unbounded, so a fling can reach any
                // index and the generator must handle it.
                mScroller.fling(getScrollX(), getScrollY(), 0, -initialVelocity,  
                                Integer.MIN_VALUE,Integer.MAX_VALUE,
                                Integer.MIN_VALUE,Integer.MAX_VALUE);  
                invalidate();  
            }
            else
            	smoothBoundary();
            // The next gesture measures its own velocity.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
            
        case MotionEvent.ACTION_MOVE:
        	
        	// Moving the finger up gives a positive step and a higher index. scrollBy goes through
        	// the scrollTo override, so the index follows the drag. The fraction of a pixel is
        	// dropped at each step.
        	float tStep = (mLastTouchPos.y - ev.getY());
            if (startScrollIfNeeded((int) tStep)) {  
                scrollBy(0, (int) tStep);  
            }
            mLastTouchPos.x = ev.getX();  
            mLastTouchPos.y = ev.getY();
            break;
        }
        
        // Every event is consumed, which keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }
    
	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame moves to its current Y and invalidates, which calls
		// computeScroll again; the first frame after a fling finishes starts the snap.
		if(mScroller.computeScrollOffset()){
            scrollTo(mSelfScrollX, mScroller.getCurrY());  
            invalidate();
		}else{
			if(mTouchMode == TOUCH_GESTRUE.FLINGE)
				smoothBoundary();
			
			super.computeScroll();
		}
	}
	
    
    @Override  
    protected void onDraw(Canvas canvas) {
    	
    	TextPaint tp = getPaint();
    	int tWidth = getWidth();
    	int tHeight  = getHeight();
    	float tStartX = tWidth / 2.0f;
    	// The first row drawn, index mSrcIndex - HALF_ITEM_COUNT, starts one row above mSrcIndex
    	// times the item height, which is the top of the window when the wheel rests on a
    	// boundary; with 5 rows the current index lands in the third, middle, visible row.
    	float tStartY = (mSrcIndex-1)*mMeasuredItemHeight;
    	tp.setTextAlign(Paint.Align.CENTER);
    	Paint.FontMetrics fontMetrics = tp.getFontMetrics();
		final float fontHeight = fontMetrics.bottom - fontMetrics.top;
		// This is the baseline that centres the text in a row. Example: a 40 px row, font height
		// 20 and bottom 4 give 40 - 10 - 4 = 26.
		final float textBaseY = mMeasuredItemHeight - (mMeasuredItemHeight - fontHeight) / 2
				- fontMetrics.bottom;
		canvas.drawColor(Color.WHITE);
		
    	int tCount;
    	// -1 marks a missing generator for the highlight test below.
    	if(mTextGenerator!=null)	
    		tCount = mTextGenerator.getStringCount();
    	else
    		tCount = -1;
    	
    	for(int i=-HALF_ITEM_COUNT;i<=HALF_ITEM_COUNT;i++){
    		int currIndex = mSrcIndex + i;
    		// A row is highlighted when its index is a multiple of the generator count. Without a
    		// generator, only index 0 is highlighted; a count of 0 highlights none.
    		if(tCount>0 && currIndex%tCount==0 || currIndex==0 && tCount==-1)
    			tp.setColor(SELECTED_COLOR);
    		else 
        		tp.setColor(Color.BLACK);               
    		if(mTextGenerator!=null)
    			canvas.drawText(mTextGenerator.getStringByIndex(currIndex), tStartX, tStartY + textBaseY, tp);
    		else
    			canvas.drawText(mDefaultString, tStartX, tStartY + textBaseY, tp);
    		
        	// Each row sits one item height below the previous one.
        	tStartY+=mMeasuredItemHeight;
    	}
        
    	// The canvas is already shifted up by the scroll offset; translating back draws the
    	// background drawable fixed over the visible area.
    	canvas.translate(0,mSelfScrollY);
    	
    	mTopShadow.setBounds(0, 0, tWidth, tHeight);
		mTopShadow.draw(canvas);
    }  
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
    	TextPaint tp = getPaint();
        int width = MeasureSpec.getSize(widthMeasureSpec);    
        int widthMod = MeasureSpec.getMode(widthMeasureSpec); 
        int height = MeasureSpec.getSize(heightMeasureSpec);  
        int heightMod = MeasureSpec.getMode(heightMeasureSpec);  
    
        if (widthMod != MeasureSpec.EXACTLY) {    
            // Unless the width is exact, it fits the default text plus the horizontal padding.
            width = (int) (tp.measureText(mDefaultString, 0, mDefaultString.length()) + getPaddingLeft()+  getPaddingRight()); 
        }  
        
        if (heightMod != MeasureSpec.EXACTLY) {
            Paint.FontMetrics fontMetrics = tp.getFontMetrics();  
            height = (int) (fontMetrics.bottom - fontMetrics.top);  
            height += getPaddingBottom();  
            height += getPaddingTop();
            // Unless the height is exact, one font line plus the vertical padding is repeated for
            // every visible row.
            height *= ITEM_COUNT;
        }
        // Example: an exact height of 203 with 5 rows truncates to 40 px items.
        mMeasuredItemHeight = (int) ((float)height / ITEM_COUNT);
    
        setMeasuredDimension(width, height);
    }
    
	/**
	 * May be negative or past the generator count, since scrolling has no bounds.
	 */
	public int getCurrIndex(){
		return mSrcIndex;
	}
	
}
