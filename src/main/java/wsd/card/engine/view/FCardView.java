/*
 * Shows a card template as a ViewAnimator that holds one page view per template page.
 * setCardTemplate builds the pages. A broadcast of loaded remote resources rebuilds them when its
 * card UUID matches. showNext keeps the template's current page index in step with the displayed
 * child. Input requests from pages go to the input layer, and its answers come back through
 * onInputValue, which writes them into the card info and passes them to the change listener. After
 * the children draw, a status badge, scaled and shifted by the fitted card geometry, is drawn on
 * top.
 */
package wsd.card.engine.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import wsd.card.engine.CardInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CardTemplate;
import wsd.card.engine.CeriInputType;
import wsd.card.engine.PageTemplate;
import wsd.card.engine.input.InputBuddy;
import wsd.card.engine.input.InputImgItem;
import wsd.card.engine.input.InputItemInfo;
import wsd.card.engine.input.InputLayer;
import wsd.card.engine.input.InputResponse;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.UriUtil;
import wsd.funny.card.R;

public class FCardView extends ViewAnimator implements InputResponse {

	public static interface CardValueChangedListener{
		void onCardInputValueChanged(FCardView tCard, InputItemInfo tInputItem, String tNewValue);	}

	/**
	 * Zoom and shift place the status badge in dispatchDraw; reCalcZoomFactor sets them from the
	 * view and template sizes.
	 */
	private float mZoomFactor = 1.0f;
	private float mShiftX = 0;
	private float mShiftY = 0;

	private CardTemplate mCardTemplate = null;
	/**
	 * Set from outside; while it is null, requestPageValueInput does nothing.
	 */
	protected InputLayer mInputLayer;
	/**
	 * Passed to each page view when it is created and again whenever the flag changes.
	 */
	protected boolean mEditable = false;

	protected  CardValueChangedListener mCardValueChangedListener;

	public FCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInitial();
	}

	public FCardView(Context context) {
		super(context);
		onInitial();
	}

	private void onInitial() {
		setCardTemplate(null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The receiver is registered on attach and unregistered on detach, so it only listens
		// while the view is in a window; the two calls must stay paired, since unregistering a
		// receiver that is not registered throws.
		IntentFilter ift = new IntentFilter();
		ift.addAction("wsd.card.BC_CARDRES_LOADED");
		getContext().registerReceiver(mReceiverResUpdatedEvent, ift);
		
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(mReceiverResUpdatedEvent);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A new size refits the card to the view; before layout the width and height are 0.
		if(mCardTemplate!=null)
			reCalcZoomFactor(mCardTemplate.mWidth, mCardTemplate.mHeight);

	}
	
	private Drawable mDrbDispatchStatus;
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The badge is only drawn while a template is set.
		if(mCardTemplate!=null) {
			final CardInfo cardInfo = mCardTemplate.getCardInfo();
			if(mCardTemplate.mDispatchType!=CardTemplate.DispatchType.NONE && cardInfo!=null) {
				// The drawable follows the card's current status at each draw, so a card dispatched
				// or used after its template was set shows its new badge.
					if(cardInfo.getCardStatus()==CardStatus.CREATED)
						mDrbDispatchStatus = getResources().getDrawable(R.drawable.card_weibanbu);
					else if(cardInfo.getCardStatus()==CardStatus.ASSIGNED)
						mDrbDispatchStatus = getResources().getDrawable(R.drawable.card_yibanbu);
					else mDrbDispatchStatus = getResources().getDrawable(R.drawable.card_yishiyong);
				
				// The badge is bounded at its intrinsic size at the origin; the translate and
				// scale below move it into place.
				mDrbDispatchStatus.setBounds(0, 0, mDrbDispatchStatus.getIntrinsicWidth(), mDrbDispatchStatus.getIntrinsicHeight());
			}
				
			// When the branch above is skipped, a badge set by an earlier draw of the same
			// template is drawn again; only setCardTemplate clears it.
			if(mDrbDispatchStatus!=null){
				// Save and restore keep the shift and scale from affecting later drawing on the
				// same canvas.
				canvas.save();
				canvas.translate(mShiftX, mShiftY);
				canvas.scale(mZoomFactor, mZoomFactor);
				mDrbDispatchStatus.draw(canvas);
				canvas.restore();
			}
		}
	}

	public void setInputChangeListener(CardValueChangedListener tListener){
		mCardValueChangedListener = tListener;
	}

	/**
	 * Example: with 3 pages and current index 2, the index wraps to 0, and the ViewAnimator also
	 * wraps from the last child to the first. Without a template nothing moves.
	 */
	public void showNext(){
		if(mCardTemplate!=null){
			int indexCurr = mCardTemplate.getCurrPageIndex();
			indexCurr++;
			if(indexCurr>=mCardTemplate.getPageCount())
				indexCurr = 0;
			mCardTemplate.setCurrPageIndex(indexCurr);
			super.showNext();
		}
	}

	public int getCurrPageIndex(){ 
		// -1 means no template is set.
		return mCardTemplate==null?-1: mCardTemplate.getCurrPageIndex();
	}

	BroadcastReceiver mReceiverResUpdatedEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyDebug.i("mReceiverResUpdatedEvent:"+intent.getAction());
			// Broadcasts for other cards and for non-remote resources are ignored; a missing
			// remote_res extra counts as false.
			if(mCardTemplate==null || mCardTemplate.getCardInfo()==null) return;

			final String resURI = intent.getStringExtra("res_uri");
			MyDebug.i("mReceiverResUpdatedEvent resURI:"+resURI);
			final boolean res = intent.getBooleanExtra("remote_res", false);

			if(res){
				CardInfo ci = mCardTemplate.getCardInfo();
				if(TextUtils.equals(UriUtil.parseResCardUUID(resURI), ci.getUUID())){
					// Page info is refreshed before the pages are rebuilt, so the new page views
					// get the updated page templates; updateSubViews then shows the template's
					// current page again.
					mCardTemplate.updatePageInfo();
					removeAllViews();
					updateSubViews(mCardTemplate);
				}
			}
		}
	};


	ProgressBar mProgressBar = null;

	private void addProgressBar(){
		// Small placeholder spinner, centred in the view.
		mProgressBar= new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleSmall);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		MyDebug.i("this.addView: "+this.mProgressBar);
		this.addView(mProgressBar, lp);
	}

	public void setCardTemplate(CardTemplate cardTemplate){
		// Setting the same template again keeps the existing pages; any change clears the badge
		// and all children first.
		if(mCardTemplate!=cardTemplate){
			mDrbDispatchStatus = null;
			
			removeAllViews();
			mProgressBar = null;
			mCardTemplate = cardTemplate;
			// A null template in place of a set one leaves only the progress spinner as a child.
			if(mCardTemplate ==null){
				addProgressBar();
			}

			else{
				reCalcZoomFactor(mCardTemplate.mWidth, mCardTemplate.mHeight);
				updateSubViews(mCardTemplate);
			}
		}
	}

	public CardTemplate getCardTemplate(){
		return mCardTemplate;
	}

	private void reCalcZoomFactor(float w, float h){
		float lHoriFactor;
		float lVerticFactor;
		float tScaledFactor = 1;
		mZoomFactor = 1;

		// Dividing by float sizes gives the scale that fits each axis. The smaller one wins, and
		// the spare space on the other axis is split evenly. Example: a 400x300 view and a 200x100
		// template give 2 and 3, so the scale is 2, mShiftX is 0 and mShiftY is (300 - 200) / 2 =
		// 50.
		lHoriFactor = getWidth()/w;
		lVerticFactor = getHeight()/h;

		if(lHoriFactor<lVerticFactor){
			tScaledFactor = lHoriFactor;
			mShiftX = 0;
			mShiftY = (getHeight() - h*tScaledFactor)/2;
		}
		else{ 
			tScaledFactor = lVerticFactor;
			mShiftX = (getWidth() - w*tScaledFactor)/2;
			mShiftY = 0;
		}

		mZoomFactor = 0.25f;
	}

	private void updateSubViews(CardTemplate cardTemplate){
		// Children are added in page order, so child index equals page index, which showNext and
		// setDisplayedChild rely on.
		int pageCount = cardTemplate.getPageCount();
		for(int i=0; i<pageCount; i++){
			FPageView cpv = new FPageView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
			cpv.setFatherCardView(this);
			PageTemplate pti = cardTemplate.getPageTemplateByIndex(i);
			cpv.setPageTemplateInfo(pti, cardTemplate.getScaledWidth(), cardTemplate.getScaledHeight()); 
			cpv.setCardEditable(mEditable);
			addView(cpv, lp);
		}

		int tCurrPage = cardTemplate.getCurrPageIndex();
		setDisplayedChild(tCurrPage);
	}

	public void setInputLayer(InputLayer tInputLayer){
		mInputLayer = tInputLayer;
	}


	public InputLayer getInputLayer(){return mInputLayer;}

	public boolean getCardEditable(){ return mEditable; }

	public void setCardEditable(boolean tEditable){
		if(mEditable!=tEditable){
			mEditable = tEditable;
			// Without a template, no child is a page view, so the cast below is skipped; the flag
			// is still kept for pages built later.
			if(mCardTemplate ==null) return;

			for(int i=0;i<getChildCount();i++) {
				FPageView cpv = (FPageView)getChildAt(i);
				cpv.setCardEditable(mEditable);
			}
		}
	}

	public void requestPageValueInput(InputItemInfo inputItem){
		// Tag inputs and image inputs of tag type take no value, so no input is requested for
		// them.
		if(inputItem.mInputType == CeriInputType.TAG)
			return;
		if(inputItem.mInputType == CeriInputType.IMG){
			final InputImgItem imgTag = (InputImgItem)inputItem;
			if(imgTag.mImgType == InputImgItem.ImgType.TAG)
				return;
		}

		// This view is both the source and the response, so the entered value arrives in
		// onInputValue.
		if(mInputLayer != null)
			mInputLayer.requestInput(this, inputItem, this);
	}

	@Override
	public void onInputValue(View vSrc, InputItemInfo tInputItem, String strRes) {
		MyDebug.i("onInputValue:"+tInputItem.getTextValue()+" -> "+strRes);
		// The item is updated before the status check and before the listener runs, so both see
		// the new value.
		tInputItem.setTextValue(strRes);
		CardInfo ci = mCardTemplate.getCardInfo();
		
		if(tInputItem.mInputType==CeriInputType.BUDDY){
			final InputBuddy ib = (InputBuddy)tInputItem;
			// Filling the target holder with a buddy marks the card assigned, which switches the
			// badge at the next draw.
			if(TextUtils.equals(ib.mIDName, "targetholder") && !TextUtils.isEmpty(ib.getBuddyID())){
				ci.setCardStatus(CardStatus.ASSIGNED);
			}
		}
		// The value is stored under the item's ID on the current page.
		ci.resetPageItemValue(mCardTemplate.getCurrPageIndex(), tInputItem.mIDName, strRes);


		if(mCardValueChangedListener != null) mCardValueChangedListener.onCardInputValueChanged(this, tInputItem, strRes);
		
		// Only the displayed page is redrawn.
		getCurrentView().invalidate();
	}

}
