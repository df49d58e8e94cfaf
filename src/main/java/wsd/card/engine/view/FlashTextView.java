/*
 * Draws the text as usual, then strokes a dashed, round-cornered rectangle just inside the view's
 * edges, taking colour and stroke width from resources; the paint is built once at construction
 * and reused on every draw.
 */
package wsd.card.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.widget.TextView;

import wsd.funny.card.R;

public class FlashTextView extends TextView{
    
    private Paint mPaint;    
    private ComposePathEffect mEffect;
    
    public FlashTextView(Context context) {
        super(context);
        onInitial();
    }

    public FlashTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitial();
    }
    
    public FlashTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInitial();
    }

    private void onInitial() {
        mPaint = new Paint();
        
        // ComposePathEffect applies the inner corner effect first and then dashes the rounded
        // path; the dash array gives 2 px on, 2 px off, starting at phase 0.
        PathEffect eCorner = new CornerPathEffect(5f);
        PathEffect eDash = new DashPathEffect(new float[]{2f, 2f, 2f, 2f}, 0);
        mEffect = new ComposePathEffect(eDash, eCorner );
        
        mPaint.setColor(getResources().getColor(R.color.flash_text_border));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.flash_text_border));
        mPaint.setPathEffect(mEffect);
        
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	int tWidth = getWidth();
    	int tHeight  = getHeight();
    	// The rectangle is inset 2 px on each side; on a 100x40 view it runs from (2, 2) to (98,
    	// 38).
    	canvas.drawRect(2f, 2f, tWidth-2, tHeight-2, mPaint);
    }
}
