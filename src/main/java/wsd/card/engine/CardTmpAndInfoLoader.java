/*
 * Loads card data and a freshly parsed template on a worker thread, then hands both to a listener
 * on the UI thread. run executes twice: first on the worker, with mFinishLoad false, doing the
 * loading, then, after posting itself, on the UI thread, where the flag is true and the listener
 * is called. start clears the flag so each start begins with a load.
 */
package wsd.card.engine;

import android.text.TextUtils;

import wsd.card.CustomerApp;
import wsd.card.engine.view.FCardIDView;
import wsd.card.util.ThreadUtils;

public class CardTmpAndInfoLoader extends Thread {
	private String mCardID;
	private String mCardType;
	private CardTemplate mTmpRes;
	private CardBaseInfo mBaseInfo;
	private boolean mCreateNewCard;

	private boolean mFinishLoad = false;
	private CardTmpLoadedListener mListener;

	public CardTmpAndInfoLoader(String cardID, String cardType,
			boolean createNewCard) {
		mCardID = cardID;
		mCardType = cardType;
		mCreateNewCard = createNewCard;
	}

	public void setLoadListener(CardTmpLoadedListener listener) {
		mListener = listener;
	}

	public interface CardTmpLoadedListener {
		public void onCardTmpLoaded(CardTemplate tmpRes,
				CardBaseInfo baseInfo, String cardID);
	}

	@Override
	public void run() {
		if (!mFinishLoad) {
			mTmpRes = null;
			CardInfo info = null;
			if (mCreateNewCard) {
				// A new card of type "id" gets random ID-card data; any other type gets info
				// created from its type.
				if (TextUtils.equals(mCardType, "id")) {
					info = FCardIDView.createRandomIDCard();
				} else {
					info = CardInfo.createByType(mCardType);
				}
				mBaseInfo = info;
			} else {
				// An existing card's full info is loaded only when its base record exists;
				// otherwise info stays null and no template is made.
				mBaseInfo = CertiManager.getInstance(
						CustomerApp.sGlobalContext).dbGetCardBaseInfoByUUID(
						mCardID);
				if (mBaseInfo != null) {
					info = CertiManager.getInstance(
							CustomerApp.sGlobalContext).loadCardInfoByUUID(
							mCardID);
				}
			}

			// The template type comes from the loaded info, not from mCardType.
			if (info != null) {
				mTmpRes = CardTemplateManager
						.getInstance(CustomerApp.sGlobalContext)
						.recreateCardTemplateByType(info.getCardType());
			}
			if (mTmpRes != null) {
				mTmpRes.setCardInfo(info);
			}
			mFinishLoad = true;
			// Posts this same Runnable; that second run takes the else branch.
			ThreadUtils.postOnUiThread(this);
		} else {
			if (mListener != null) {
				mListener.onCardTmpLoaded(mTmpRes, mBaseInfo, mCardID);
			}
		}
	}

	@Override
	public synchronized void start() {
		mFinishLoad = false;
		super.start();
	}

}
