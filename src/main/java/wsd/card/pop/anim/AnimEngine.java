/*
 * Runs a service that plays a multi-phase animation in a system overlay window, driven by start
 * and stop intents. Loading happens on a background HandlerThread. A start request loads the
 * animation description, then queues a frame load for each phase reachable through nextPhaseName
 * from the start phase, and each result is posted back to the main-thread UiHandler. When the
 * current phase's frames arrive, a runnable steps repeatedly, drawing the frame and interpolating
 * the window's position, size and alpha. Once the phase's duration passes, the next phase takes
 * over, or the overlay is removed if there is none.
 */
package wsd.card.pop.anim;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import java.util.HashMap;
import java.util.Map;

import wsd.card.pop.gif.GIFFrameManager;
import wsd.common.base.uti.MyDebug;

public class AnimEngine extends Service {
	public static final String PARA_ACTION_TYPE 		= "action_type";
	public static final String PARA_ANIM_RES_ID 		= "anim_id";
	
	public static final String VALUE_ACTION_START 		= "action_start";	
	public static final String VALUE_ACTION_STOP 		= "action_stop";
	
	private static final String START_ANIM_NAME 		= "start";
	
	private static final long STEP_DELAY		 		= 20;
	
	
	/*
	 * Anim specific info
	 */
	LiveAnim	mAnimInfo; 	
	
	/*
	 * Message info
	 */
	String mActionType;	
	/**
	 * Id of the most recently requested animation; loaded descriptions for any other id are
	 * dropped, and null means no animation is wanted.
	 */
	public String mAnimID;
	public String mLoadingFramePhaseName;
	
	/*
	 * Anim status info
	 */
	public AnimState mState;

	private WindowManager mWindowManager = null;
	private AnimView mAnimView;
	private GIFFrameManager mFramManager;
	private AnimPhase mPhaseCurr;
	
	/**
	 * Loaded frames keyed by phase name for the current animation, filled as worker loads finish
	 * and recycled when the next animation's description arrives.
	 */
	private Map<String, GIFFrameManager> mGifFrameList = new HashMap<String, GIFFrameManager>();
	
	/**
	 * Time the current phase began, in AnimationUtils time; both the end check and the
	 * interpolation measure from it.
	 */
	private long mStartFrameTime;
	
	/*
	 * Work thread specific data
	 */
	private HandlerThread mWorkerThread;
	private WorkerHandler mWorkerHandler;
	private Display display;
	private int mScreenWidth;
	private int mScreenHeight;
	private UiHandler uiHandler;
	private Runnable stepRunner;


	public enum AnimState {
		CREATED,
		ANIMINFO_LOADED,
		FRAME_LOADED,
		RUNNING,
		PAUSED,
		STOP,		
	}
	
	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
		
	
	@Override
	public void onCreate() {
		super.onCreate();
		MyDebug.i("onCreate ... ");
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = mWindowManager.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		
		mAnimView = new AnimView(this);
		mState = AnimState.CREATED;
		
		uiHandler = new UiHandler();
		
		// Init worker thread
		mWorkerThread = new HandlerThread(AnimEngine.class.getCanonicalName());
		mWorkerThread.start();
		mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
		
		// One shared runnable, so removeCallbacks can cancel a pending step before another is
		// posted.
		stepRunner = new Runnable() {
			@Override
			public void run() {
				stepWork();
			}
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			processIntent(intent);
		}
		// With START_STICKY the system may restart the service with a null intent, hence the null
		// check above.
		return START_STICKY;
	}

	
	@Override
	public void onDestroy() {		
		if (mPhaseCurr != null) {
			stopAnim();
		}
		mWorkerThread.quit();		
	}
	
	

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder 
	{
		AnimEngine getService() {
			// Return this instance of AnimEngine so clients can call public methods
			return AnimEngine.this;
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	

	private void processIntent(Intent intent) {
		mActionType = intent.getStringExtra(PARA_ACTION_TYPE);
		mAnimID = intent.getStringExtra(PARA_ANIM_RES_ID);

		// An intent with no action type is ignored; any action other than VALUE_ACTION_START stops
		// playback.
		if (TextUtils.isEmpty(mActionType)) {
			return;
		}
		
		if (TextUtils.isEmpty(mAnimID)) {
			mAnimID = "anim_fs_dese";
		}
		
		if(TextUtils.equals(mActionType, VALUE_ACTION_START)) {
			if (mPhaseCurr != null) {
				stopAnim();
			}
			startAnim(getApplicationContext(), mAnimID);
		} else {
			stopAnim();
			mAnimID = null; // an anim info still loading is dropped in onAnimInfoLoaded
		}
	}

	
	/**
	 * Runs on mWorkerThread, so asset and frame loading stay off the main thread; each result,
	 * even null, is sent back to uiHandler.
	 */
	class WorkerHandler extends Handler {
		public static final int LOADED_ANIM_LIST 	= 100;
		public static final int LOADED_ANIM_FRAME 	= 101;	
		
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Message msgMain;
			switch (msg.what) {
			case LOADED_ANIM_LIST: {
				String animRes = (String)msg.obj;
				LiveAnim la = AnimLoader.loadAnimInfo(AnimEngine.this.getApplication(), animRes);
				msgMain = uiHandler.obtainMessage(UiHandler.WORKER_ANIM_INFO_LOADED, la);
				msgMain.sendToTarget();
			}break;
			
			case LOADED_ANIM_FRAME: {
				AnimPhase ap = (AnimPhase)msg.obj;
				MyDebug.i("Load Frame:" + ap.name);				
				GIFFrameManager fm = AnimLoader.loadAnimFrames(getApplication(), ap);
				msgMain = uiHandler.obtainMessage(UiHandler.WORKER_ANIM_FRAME_LOADED, fm);
				msgMain.sendToTarget();
			} break;
			
			default:
				MyDebug.d("Unknown mess type:" + msg.what);
				break;
			}
			
		}
	}
	
	
	/**
	 * Created in onCreate without a looper argument, so it runs on the service's main thread,
	 * where the window and view calls are made.
	 */
	class UiHandler extends Handler 
	{
		public static final int VIEW_OPER_UPDATE	 	= 102;
		
		public static final int WORKER_ANIM_INFO_LOADED 	= 201;
		public static final int WORKER_ANIM_FRAME_LOADED 	= 202;

		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VIEW_OPER_UPDATE:
				mWindowManager.updateViewLayout(mAnimView, mParams);
				break;
			case WORKER_ANIM_INFO_LOADED:
				onAnimInfoLoaded((LiveAnim)msg.obj);
				break;
			case WORKER_ANIM_FRAME_LOADED:
				onAnimFrameLoaded((GIFFrameManager) msg.obj);
				break;
			default:
				MyDebug.d("Unknown mess type:" + msg.what);
				break;
			}
		}
	}
	

	private void onAnimInfoLoaded(LiveAnim animInfo) {
		if (TextUtils.isEmpty(mAnimID)) {
			MyDebug.d("No anim wasing running");
			return;
		}
		
		mAnimInfo = animInfo;		
		if (mAnimInfo == null) {
			MyDebug.e("Can not load anim info");
			return;
		}
		
		// A newer start request replaced mAnimID while this description loaded, so this result is
		// discarded.
		if (!TextUtils.equals(mAnimID, mAnimInfo.mID)) {
			MyDebug.d(mAnimInfo.mDisplayName + " Has been cancled");
			mAnimInfo = null;
			return;
		}
		
		if (mAnimInfo.mPhaseList == null || mAnimInfo.mPhaseList.size() < 1) {
			MyDebug.e(mAnimInfo.mDisplayName + " Has no anim phase");
			mAnimInfo = null;
			return;
		}
		
		mState = AnimState.ANIMINFO_LOADED;

		String startAnimName = mAnimInfo.mStartPhaseName;
		if (TextUtils.isEmpty(startAnimName)) {
			startAnimName = START_ANIM_NAME;
			mAnimInfo.mStartPhaseName = startAnimName; // onCurrGifStart shows the view on this phase
		}
		AnimPhase phaseNew = mAnimInfo.mPhaseList.get(startAnimName);
		// If no phase has that name, mPhaseCurr is null and the loop below requests no frames, so
		// nothing plays.
		mPhaseCurr = phaseNew;
		
		GIFFrameManager fm;
		for(Map.Entry<String, GIFFrameManager> entry: mGifFrameList.entrySet()) {
			fm = entry.getValue();
			if (fm != null) {
				fm.recycle();
			}
		}
		mGifFrameList.clear();
		
		Message msg;
		// Walks the nextPhaseName chain from the start phase and queues one frame load per phase
		// in order, so the start phase's frames are requested first; phases off the chain are
		// never loaded.
		while(phaseNew != null) {
			msg = mWorkerHandler.obtainMessage(WorkerHandler.LOADED_ANIM_FRAME, phaseNew);
			msg.sendToTarget();
			
			startAnimName = phaseNew.nextPhaseName;
			if( !TextUtils.isEmpty(startAnimName)) {
				phaseNew = mAnimInfo.mPhaseList.get(startAnimName);
			} else {
				phaseNew = null;
			}
		}
	}
	
	

	private void onAnimFrameLoaded(GIFFrameManager framManager) {
		if (framManager == null) {
			MyDebug.e("Can not load anim frames");
			return;
		}
		// Every loaded phase is kept, but playback starts only for the phase currently due; later
		// phases wait here until onCurrGifEnd reaches them.
		mGifFrameList.put(framManager.getAnimPhaseName(), framManager);
		if (mPhaseCurr != null && TextUtils.equals(mPhaseCurr.name, framManager.getAnimPhaseName())) {
			mState = AnimState.FRAME_LOADED;
			onCurrGifStart(framManager);
		}
	}

	
	private void onAnimStart() {
		/*
		 * Show anim view
		 */
		MyDebug.i("ADD VIEW:" + mParams);
		try {
			// Any failure, for instance adding an already attached view, is only logged, and
			// playback carries on without a visible overlay.
			mWindowManager.addView(mAnimView, mParams);
		} catch(Exception e) {
			MyDebug.e("onAnimStart can not add view");
			e.printStackTrace();
		}
 	}
	
	
	private void onAnimEnd() {
		MyDebug.i("REMOVE VIEW:" + mAnimView);
		try {
			// Also reached when nothing was added, for instance on stop before any frames arrived;
			// the resulting failure is caught and logged.
			mWindowManager.removeView(mAnimView);
		} catch(Exception e) {
			MyDebug.e("onAnimEnd can not remote view");
			e.printStackTrace();
		}
	}

	
	private void onCurrGifStart(GIFFrameManager framManager) {
		mFramManager = framManager;
		// Cancels any queued step before posting one, so only one step chain runs; the posted step
		// runs after this method returns, by which time mParams and mStartFrameTime are set.
		uiHandler.removeCallbacks(stepRunner);
		uiHandler.post(stepRunner);
		
		prepareNewAnim(mPhaseCurr);
		// Later phases keep the same overlay view and only replace its layout params.
		if (TextUtils.equals(mPhaseCurr.name, mAnimInfo.mStartPhaseName)) {
			onAnimStart();
		}
		
		mStartFrameTime = AnimationUtils.currentAnimationTimeMillis();
		mFramManager.resetHeartBeatStartTime(mStartFrameTime);
			
	}

	private void onCurrGifEnd() {
		uiHandler.removeCallbacks(stepRunner);
		
		AnimPhase phaseNext = null;
		String nextPhaseName = null;
		if (mPhaseCurr != null) {
			nextPhaseName = mPhaseCurr.nextPhaseName; 
		}
		if (!TextUtils.isEmpty(nextPhaseName)) {
			phaseNext = mAnimInfo.mPhaseList.get(nextPhaseName);
		}	
		
		mPhaseCurr = phaseNext;
		if (mPhaseCurr == null) {					
			onAnimEnd();
			return;
		}
		
		// If the next phase's frames are still loading, nothing runs now; onAnimFrameLoaded starts
		// that phase when they arrive because mPhaseCurr already points to it.
		GIFFrameManager framManager = mGifFrameList.get(mPhaseCurr.name);
		if (framManager != null) {
			onCurrGifStart(framManager);
		}
	}

	

	/****************************
	 * Functions for clients
	 */
	public void startAnim(Context cont, String animID) {
		String animRes = AnimLoader.findAnim(animID);
		if (TextUtils.isEmpty(animRes)) {
			MyDebug.d("Can not find animRes with id: " + animID);
			return;
		}
		
		// Drops any queued load so that only this request's description loads next; a load already
		// in progress still finishes and is filtered by id.
		mWorkerHandler.removeCallbacksAndMessages(null);		
		Message msg = mWorkerHandler.obtainMessage(WorkerHandler.LOADED_ANIM_LIST, animRes);
		msg.sendToTarget();
	}
	
	public void stopAnim() {		
		// Clearing mPhaseCurr makes onCurrGifEnd find no next phase, so it removes the overlay;
		// the queue clears below then cancel pending steps and load results.
		mPhaseCurr = null;
		onCurrGifEnd();
		
		mWorkerHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
	}
	

	private WindowManager.LayoutParams mParams;
	private int mStartWidth;
	private int mStartHeight;

	public void prepareNewAnim(AnimPhase tNewAnim){
		mParams = new WindowManager.LayoutParams();
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.format = PixelFormat.TRANSLUCENT;

		mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		// Gravity is top, left for given position
		mParams.gravity = Gravity.TOP | Gravity.LEFT;

		// Phase geometry is in fractions of the screen: width 0.5 on a 1080-pixel screen gives
		// 540, and posX 0.1 gives x = 108.
		mParams.width = (int) ( tNewAnim.width * mScreenWidth);
		mParams.height = (int) (tNewAnim.height * mScreenHeight);
		mParams.x = (int) (tNewAnim.posX * mScreenWidth);
		mParams.y = (int) (tNewAnim.posY * mScreenHeight);
		
		// Scale effects multiply these starting sizes rather than the current ones, so scaling
		// does not compound from step to step.
		mStartWidth = mParams.width;
		mStartHeight = mParams.height;
	}
	
	
	private void stepWork() {
		// Returning here also skips applyLiveAnim, so no further step is scheduled.
		if( mState == AnimState.PAUSED || mState == AnimState.STOP)	{
			return;
		}
		
		long tCurrFrameTime = AnimationUtils.currentAnimationTimeMillis();
		mFramManager.heartBeat(tCurrFrameTime);
		mAnimView.setAnimBitmap(mFramManager.getImage());
		
		applyLiveAnim(tCurrFrameTime);
			
		long tTimeConsumed = tCurrFrameTime - mStartFrameTime;
		// applyLiveAnim has already posted the next step; onCurrGifEnd cancels it with
		// removeCallbacks when the phase ends.
		if (tTimeConsumed > mPhaseCurr.dur) {
			onCurrGifEnd();
		}
	}

	private void applyLiveAnim(long currTime) {
		// Fraction of the phase elapsed, 0 at its start, by which each effect interpolates
		// linearly. Example: moving from startX 0 to endX 0.5 over a 1000 ms phase puts x at 0.25
		// of the screen at 500 ms, which is 270 on a 1080-pixel screen.
		float tTimeConsumed = (float) (currTime - mStartFrameTime) / mPhaseCurr.dur;
		boolean bNeedUpdate = false;
		
		float tPosX = mParams.x;
		float tPosY = mParams.y;
		if (mPhaseCurr.effectMove != null) {			
			tPosX = mPhaseCurr.effectMove.startX + (mPhaseCurr.effectMove.endX - mPhaseCurr.effectMove.startX) * tTimeConsumed;
			tPosX = tPosX * mScreenWidth;
			tPosY = mPhaseCurr.effectMove.startY + (mPhaseCurr.effectMove.endY - mPhaseCurr.effectMove.startY) * tTimeConsumed;
			tPosY = tPosY * mScreenHeight;
			if ((int)tPosX != mParams.x || (int)tPosY != mParams.y) {
				bNeedUpdate = true;
			}
		}
		
		
		float tWidth = mParams.width;
		float tHeight = mParams.height;
		if (mPhaseCurr.effectScale != null) {
			float scaleTimes = mPhaseCurr.effectScale.scaleStart + (mPhaseCurr.effectScale.scaleEnd - mPhaseCurr.effectScale.scaleStart) * tTimeConsumed;
			tWidth = mStartWidth * scaleTimes;
			tHeight = mStartHeight * scaleTimes;
			// Values are compared after truncation to int, so the layout is updated only when a
			// pixel value changes; alpha uses a small threshold instead.
			if ((int)tWidth != mParams.width || (int)tHeight != mParams.height) {
				bNeedUpdate = true;
			}
		}
		
		float tAlpha = mParams.alpha;
		if (mPhaseCurr.effectFade != null) {
			tAlpha = mPhaseCurr.effectFade.alphaStart + (mPhaseCurr.effectFade.alphaEnd - mPhaseCurr.effectFade.alphaStart) * tTimeConsumed;
			if (Math.abs(tAlpha  - mParams.alpha) > 0.0001) {
				bNeedUpdate = true;
			}
		}
		
		if (bNeedUpdate) {
			mParams.x = (int) tPosX;
			mParams.y = (int) tPosY;
			mParams.width = (int) tWidth;
			mParams.height = (int) tHeight;
			mParams.alpha = tAlpha;
			
			// All five values are written together; an axis without an effect keeps the value it
			// started from.
			mWindowManager.updateViewLayout(mAnimView, mParams);
		}

		// The next step is scheduled on every call, whether or not anything changed.
		uiHandler.postDelayed(stepRunner, STEP_DELAY);
	}
	
	
}
