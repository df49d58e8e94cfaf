/*
 * Shows the user's saved cards of one type as swipeable pages and lets the user edit, dispatch to
 * a buddy, use, delete, demo, export or flip the pages of the visible card. An AsyncTask reads the
 * card list from the database, and the pager adapter then builds one FCardView per position. For
 * each card whose template is not cached, the adapter starts a template loader, and each result
 * lands in mCardTmpList through onCardTmpLoaded. Use, dispatch and a logged-in delete first send a
 * server request, and the success listener then applies the change locally, saves it and
 * broadcasts it. A receiver handles those same broadcasts, plus remote-load results, to keep the
 * list and pages in step.
 */
package wsd.card;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CardTemplate;
import wsd.card.engine.CardTemplateManager;
import wsd.card.engine.CardTmpAndInfoLoader;
import wsd.card.engine.CertiManager;
import wsd.card.engine.input.InputBuddy;
import wsd.card.engine.view.FCardView;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
import wsd.card.pop.anim.AnimEngine;
import wsd.card.util.ImageToSdCard;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.ToastManager;
import wsd.card.util.UriUtil;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.auth.AuthManager;
import wsd.common.base.uti.FileUti;
import wsd.funny.card.R;

public class ActivityGallery extends ActivityBase implements CardTmpAndInfoLoader.CardTmpLoadedListener {
	/**
	 * Intent extras read in onCreate: PARA_CARD_TYPE is the card type to list, and PARA_LOAD_SEND
	 * picks the list kind, where 100 means the send list.
	 */
	public static final String PARA_CARD_TYPE = "card_type";
	public static final String PARA_LOAD_SEND = "load_send";
	/**
	 * Subdirectory passed to FileUti.getStorageDir when exported JPEGs are saved.
	 */
	public static final String EXPORT_DIR = "fcard";

	String mCardType;
	int mListType; // 100: send list, otherwise receive list
	ContentAdapter mPageAdapter;

	/**
	 * Null until SimpleListLoaderTask finishes. Its order defines page positions, which mChildList
	 * and mTargetIndex refer to.
	 */
	List<CardBaseInfo> mSavedCardInfoList;
	/**
	 * Fetched on the first dispatch for the logged-in user and kept afterwards.
	 */
	List<BuddyInfo> mBuddyList;

	SimpleListLoaderTask mTaskTypList;

	JazzyViewPager jvp_gallery;
	CirclePageIndicator indicator;

	private MaterialDialog mProgressDialog;
	/**
	 * Pager position captured when a request is sent, so the response listener changes that card
	 * even if the user has since swiped.
	 */
	private int mTargetIndex;
	/**
	 * Buddy chosen in the dispatch dialog, read back by the dispatch success listener.
	 */
	private BuddyInfo mSelectedBuddy;

	@SuppressLint("UseSparseArrays")
	private Map<Integer, FCardView> mChildList = new HashMap<Integer, FCardView>();

	/**
	 * Loaded templates keyed by card UUID, filled by onCardTmpLoaded.
	 */
	Map<String, CardTemplate> mCardTmpList = new HashMap<String, CardTemplate>();

	/**
	 * Running template loaders keyed by UUID, so instantiateItem never starts a second loader for
	 * the same card while one is pending.
	 */
	Map<String, CardTmpAndInfoLoader> mTaskSend = new HashMap<String, CardTmpAndInfoLoader>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent iStart = getIntent();
		mCardType = iStart.getStringExtra(PARA_CARD_TYPE);
		// With no extra, 100 is used, so the send list is shown.
		mListType = iStart.getIntExtra(PARA_LOAD_SEND, 100);

		setContentView(R.layout.activity_gallery);

		jvp_gallery = (JazzyViewPager) ViewFinder.findViewById(this, R.id.jvp_gallery);
		indicator = (CirclePageIndicator) ViewFinder.findViewById(this, R.id.indicator);

		mPageAdapter = new ContentAdapter();
		jvp_gallery.setAdapter(mPageAdapter);
		indicator.setViewPager(jvp_gallery);

		mTaskTypList = new SimpleListLoaderTask();
		// The string argument is ignored by doInBackground.
		mTaskTypList.execute("");

		// register card broadcast
		IntentFilter ift = new IntentFilter();
		ift.addAction("wsd.card.cardinfo.update");
		ift.addAction("wsd.card.cardinfo.del");
		ift.addAction("wsd.card.BC_CARDINFO_LOADED");

		// Unregistered in onDestroy. Besides outside changes, this activity also receives the
		// update and delete broadcasts it sends itself.
		registerReceiver(mReceiverCardEdit, ift);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiverCardEdit);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu branch below acts on the card of the visible page.
		CardBaseInfo sci = mSavedCardInfoList.get(jvp_gallery.getCurrentItem());
		switch (item.getItemId()) {
		case R.id.mn_item_edit:
			// Only cards still in CREATED status can be edited.
			if (sci.getCardStatus() != CardStatus.CREATED) {
				ToastManager.getInstance(getApplication()).show(R.string.msg_cant_edit_with_wrong_status);
			} else {
				// Edit
				Intent i = new Intent(this, ActivityCardEdit.class);
				i.putExtra("create_new_type", sci.getCardType());
				i.putExtra("card_id", sci.getUUID());
				startActivity(i);
			}

			break;
		case R.id.mn_item_dispatch:
			// Dispatch needs the card's template to be loaded; if it is not yet in mCardTmpList,
			// this item does nothing.
			CardTemplate cti = mCardTmpList.get(sci.getUUID());
			if (cti != null) {
				/* check dispatch type */
				if (cti.mDispatchType == CardTemplate.DispatchType.NONE) {
					ToastManager.getInstance(getApplication()).show("Can not dispatch");

				} else {
					CardInfo ci = cti.getCardInfo();
					// The status is checked on the template's CardInfo, not on the list entry.
					if (ci.getCardStatus() != CardStatus.CREATED) {
						ToastManager.getInstance(getApplication()).show(R.string.hint_cann_dispatch);
					} else {
						// A guest or missing user stops here with a hint, and mBuddyList stays
						// null so the next attempt checks the login again.
						if (mBuddyList == null) {
							CardUserInfo cui = AuthManager.getInstance(this).getLoginUser(CardUserInfo.class);
							if (cui == null || cui.isGuest()) {
								ToastManager.getInstance(getApplication()).show(R.string.hint_no_login);
								break;
							}
							mBuddyList = BuddyManager.getInstance(this).getBuddyList(cui.getUID());
						}

						if (mBuddyList.size() < 1) {
							ToastManager.getInstance(getApplication()).show(R.string.hint_no_buddy);
							break;
						}

						MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(this);
						// Rows are added in mBuddyList order, so the dialog's which index maps
						// straight back into mBuddyList.
						for (BuddyInfo bi : mBuddyList) {
							adapter.add(new MaterialSimpleListItem.Builder(this)
									.content(bi.mName).icon(R.drawable.app_icon)
									.backgroundColor(Color.WHITE).build());
						}
						new MaterialDialog.Builder(this)
								.title("Choose buddy")
								.adapter(adapter,
										new MaterialDialog.ListCallback() {
											@Override
											public void onSelection(MaterialDialog dialog, View itemView,
													int which, CharSequence text) {
												/* dispatch card */
												dialog.dismiss();

												// The buddy and position are stored for
												// mListenerCardDispatchData, which applies the
												// dispatch only after the server accepts it.
												mSelectedBuddy = mBuddyList.get(which);
												mTargetIndex = jvp_gallery.getCurrentItem();

												FCardView fcv = mChildList.get(mTargetIndex);
												CardTemplate ct = fcv.getCardTemplate();
												CardInfo ci = ct.getCardInfo();

												requestCardDispatch(ci, mSelectedBuddy);
											}
										})

								.show();
					}
				}
			}
			break;
		case R.id.mn_item_use:
			// Only USED cards are refused here. Otherwise the server is asked first, and doCardUse
			// runs on success.
			if (sci.getCardStatus() == CardStatus.USED) {
				ToastManager.getInstance(getApplication()).show(R.string.msg_cant_used);
			} else {
				mTargetIndex = jvp_gallery.getCurrentItem();
				requestCardUse(sci);
			}
			break;
		case R.id.mn_item_del:
			// ASSIGNED cards are never deletable. In the send list (100), USED cards are refused
			// too, while the receive list lets USED cards be deleted.
			if (sci.getCardStatus() == CardStatus.ASSIGNED) {
				ToastManager.getInstance(getApplication()).show(R.string.msg_cant_del_assgined);
			} else if ((mListType == 100)
					&& (sci.getCardStatus() == CardStatus.USED)) {
				ToastManager.getInstance(getApplication()).show(R.string.msg_cant_del_assgined);
			} else {
				new MaterialDialog.Builder(this)
						.title(R.string.dialog_title_del)
						.content(R.string.dialog_msg_del)
						.positiveText(R.string.dialog_bt_ok)
						.negativeText(R.string.dialog_bt_cancle)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog,
									DialogAction which) {
								/* delete card */
								dialog.dismiss();

								CardUserInfo cui = AuthManager.getInstance(getApplication()).getLoginUser(CardUserInfo.class);
								// A guest or missing user deletes locally at once. A logged-in
								// user's delete goes to the server, and the local delete waits for
								// mListenerDelData.
								if (cui == null || cui.isGuest()) {
									doCardDel(jvp_gallery.getCurrentItem());
								} else {
									mTargetIndex = jvp_gallery.getCurrentItem();
									CardBaseInfo sci = mSavedCardInfoList
											.get(mTargetIndex);
									requestCardDel(sci);

								}
							}

						}).show();

			}
			break;
		case R.id.mn_item_demo:
			// Plays the template's live animation, only once its template has loaded.
			CardTemplate ctiAct = mCardTmpList.get(sci.getUUID());
			if (ctiAct != null) {
				/* play effect */
				playLiveAnim(ctiAct.mLiveAnimID);

			}

			break;
		case R.id.mn_item_export:
			CardTemplate ctiExport = mCardTmpList.get(sci.getUUID());
			if (ctiExport == null) {
				break;
			}
			// The template is rendered to a bitmap and saved as a quality-90 JPEG named after the
			// template plus a formatted timestamp, and the full path is shown in a toast.
			Bitmap bt = ctiExport.createBitmap();

			String filePath = FileUti.getStorageDir(this, EXPORT_DIR, false);
			String fileName = ctiExport.mName + "_" + FileUti.FILE_FORMATOR.format(System.currentTimeMillis())
					+ ".jpg";
			ImageToSdCard.saveBmpToPath(filePath, bt, fileName, 90);
			ToastManager.getInstance(getApplication()).show(filePath + File.separator + fileName);
			break;
		case R.id.mn_item_switch:
			// Flips the card view to its next child page. With fewer than two children, a hint is
			// shown instead.
			FCardView vRes = mChildList.get(jvp_gallery.getCurrentItem());
			if (vRes.getChildCount() < 2) {
				ToastManager.getInstance(getApplication()).show(R.string.gallery_page_count_single);
			} else {
				vRes.showNext();
			}

			break;
		default:
			break;
		}
		// The super result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The send list's menu depends on the type's dispatch type, and NONE gets the menu without
		// dispatch. Receive lists always get the receive menu.
		if (mListType == 100) {
			CardTemplate.DispatchType dispatchType = CardTemplateManager.getInstance(getApplication()).getCardDispatchType(mCardType);
			if (CardTemplate.DispatchType.NONE == dispatchType) {
				getMenuInflater().inflate(R.menu.menu_gallery_send_no_dispatch, menu);
			} else {
				getMenuInflater().inflate(R.menu.menu_gallery_send, menu);
			}

		} else {
			// receive list
			getMenuInflater().inflate(R.menu.menu_gallery_receive, menu);
		}

		return true;
	}

	/**
	 * Removes the card from the list, the template cache and the database, then broadcasts the
	 * delete. Because the entry is already gone, this activity's own receiver finds no matching
	 * UUID (barring duplicates) and leaves the list alone.
	 */
	private void doCardDel(int index) {
		// delete content
		CardBaseInfo sci = mSavedCardInfoList.remove(index);

		// remove related template (none yet when it has not loaded)
		mCardTmpList.remove(sci.getUUID());

		// delete content by UUID
		CertiManager.getInstance(getApplication()).deleteCardInfoByUUID(sci.getUUID());

		// broadcast the change
		Intent i = new Intent("wsd.card.cardinfo.del");
		i.putExtra("card_uri", sci.getUriStr());
		sendBroadcast(i);

		// Deleting the last card closes the gallery; otherwise the refresh rebuilds every page.
		if (mSavedCardInfoList.size() < 1) {
			finish();
		} else {
			mPageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Works on the template's CardInfo, so the card's template must already be in mCardTmpList.
	 */
	private void doCardUse(int index) {
		// set applied information

		// update child content status
		CardBaseInfo sci = mSavedCardInfoList.get(index);
		CardTemplate ct = mCardTmpList.get(sci.getUUID());
		CardInfo ci = ct.getCardInfo();

		playLiveAnim(ct.mLiveAnimID);

		// The update broadcast makes the receiver reload this card from the database into
		// mSavedCardInfoList, so later menu checks see USED.
		ci.setCardStatus(CardStatus.USED);

		// update information to DB
		CertiManager cm = CertiManager.getInstance(getApplication());
		cm.addOrUpdateNewCardInfo(ci);

		// broadcast the change
		Intent i = new Intent("wsd.card.cardinfo.update");
		i.putExtra("card_uri", ci.getUriStr());
		sendBroadcast(i);
	}

	/**
	 * Writes the buddy, as formatted by InputBuddy.formatBuddyText, into the targetholder item of
	 * the page now shown. It then marks the card ASSIGNED, sets the buddy's UID as holder, saves
	 * it and broadcasts the update.
	 */
	private void doCardDispath(int index, BuddyInfo targetBuddy) {
		// set applied information

		// update child content status
		FCardView fcv = mChildList.get(index);
		CardTemplate ct = fcv.getCardTemplate();
		CardInfo ci = ct.getCardInfo();

		/* update current card */
		ci.resetPageItemValue(fcv.getCurrPageIndex(), 
				"targetholder", 
				InputBuddy.formatBuddyText(targetBuddy.mName, targetBuddy.getUID()));
		ci.setCardStatus(CardStatus.ASSIGNED);
		ct.setCardInfo(ci);

		// update list of this activity
		ct.updatePageInfo();
		fcv.getCurrentView().invalidate();

		// update information to DB
		CertiManager cm = CertiManager.getInstance(getApplication());
		ci.setCardStatus(CardStatus.ASSIGNED);
		ci.setHolderID(targetBuddy.getUID());
		cm.addOrUpdateNewCardInfo(ci);

		// broadcast the change
		Intent i = new Intent("wsd.card.cardinfo.update");
		i.putExtra("card_uri", ci.getUriStr());
		sendBroadcast(i);
	}

	/**
	 * Asks the AnimEngine service to start the animation with the given ID.
	 */
	private void playLiveAnim(String animID) {
		Intent iAnim = new Intent(this, AnimEngine.class);
		iAnim.putExtra("action_type", "action_start");
		iAnim.putExtra("anim_id", animID);

		startService(iAnim);
	}

	/**
	 * All three request methods send card_uuid and user_id as form fields to a ServerConst
	 * endpoint. Each shows a progress dialog kept in mProgressDialog and queues the request on the
	 * shared Volley queue. For dispatch, user_id is the target buddy's UID.
	 */
	private void requestCardDispatch(CardBaseInfo sci, BuddyInfo targetBuddy) {
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("card_uuid", sci.getUUID());
		paras.put("user_id", targetBuddy.getUID());

		MultipartRequest remoteRequest = new MultipartRequest(
				ServerConst.getAPIUrl("card_assign"), mListenerCardDispatchError,
				mListenerCardDispatchData, paras, null);

		// autoDismiss(false) keeps the dialog up until a listener dismisses it.
		mProgressDialog = new MaterialDialog.Builder(this)
				.title(R.string.dialog_title_waiting)
				.content(R.string.dialog_msg_waiting)
				.progress(true, 0)
				.autoDismiss(false)
				.progressIndeterminateStyle(true).show();
		VolleyInstance.getInstance(this).getQueue().add(remoteRequest);

	}

	private void requestCardUse(CardBaseInfo sci) {
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("card_uuid", sci.getUUID());
		// Unlike dispatch, user_id here is the logged-in user's UID.
		paras.put("user_id", AuthManager.getInstance(getApplication())
				.getLoginUser(CardUserInfo.class).getUID());

		MultipartRequest remoteRequest = new MultipartRequest(
				ServerConst.getAPIUrl("card_use"), mListenerCardUseError,
				mListenerCardUseData, paras, null);

		mProgressDialog = new MaterialDialog.Builder(this)
				.title(R.string.dialog_title_waiting)
				.content(R.string.dialog_msg_waiting)
				.progress(true, 0)
				.autoDismiss(false)
				.progressIndeterminateStyle(true).show();
		VolleyInstance.getInstance(this).getQueue().add(remoteRequest);

	}

	private void requestCardDel(CardBaseInfo sci) {
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("card_uuid", sci.getUUID());
		paras.put("user_id", AuthManager.getInstance(getApplication())
				.getLoginUser(CardUserInfo.class).getUID());

		MultipartRequest remoteRequest = new MultipartRequest(
				ServerConst.getAPIUrl(
						"card_delete"), mListenerDelError,
				mListenerDelData, paras, null);

		mProgressDialog = new MaterialDialog.Builder(this)
				.title(R.string.dialog_title_waiting)
				.content(R.string.dialog_msg_waiting)
				.progress(true, 0)
				.autoDismiss(false)
				.progressIndeterminateStyle(true).show();
		VolleyInstance.getInstance(this).getQueue().add(remoteRequest);
	}

	/**
	 * Each error listener closes the progress dialog and shows a toast, and leaves the local data
	 * unchanged.
	 */
	Response.ErrorListener mListenerDelError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			ToastManager.getInstance(getApplication()).show("Failed to delete card info");

		}
	};

	Response.Listener<JSONObject> mListenerDelData = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			// Only a code equal to SERVER_OK counts as success; any other code shows the server's
			// msg and changes nothing locally.
			if (response.optInt("code") == ServerConst.SERVER_OK) {
				doCardDel(mTargetIndex);
			} else {
				ToastManager.getInstance(getApplication()).show(response.optString("msg"));
			}

		}
	};

	Response.ErrorListener mListenerCardUseError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			ToastManager.getInstance(getApplication()).show("Failed to apply card");

		}
	};

	Response.Listener<JSONObject> mListenerCardUseData = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			// On success, the card at the position saved in requestCardUse's caller is marked
			// used.
			if (response.optInt("code") == ServerConst.SERVER_OK) {
				doCardUse(mTargetIndex);
			} else {
				ToastManager.getInstance(getApplication()).show(response.optString("msg"));
			}

		}
	};

	Response.ErrorListener mListenerCardDispatchError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			ToastManager.getInstance(getApplication()).show("Failed to dispath card");

		}
	};

	Response.Listener<JSONObject> mListenerCardDispatchData = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			// The buddy and position saved in the dialog callback are applied here.
			if (response.optInt("code") == ServerConst.SERVER_OK) {
				doCardDispath(mTargetIndex, mSelectedBuddy);
			} else {
				ToastManager.getInstance(getApplication()).show(response.optString("msg"));
			}
		}
	};

	/**
	 * Callback from a loader started in instantiateItem. The loader entry is removed first, so a
	 * later instantiateItem can start a new one. If there is a template, it is cached and the
	 * pages refresh. If only base info came back, RemoteInfoLoader is started to fetch the card.
	 * With neither, nothing happens.
	 */
	@Override
	public void onCardTmpLoaded(CardTemplate ct, CardBaseInfo cbi,
			String cardID) {
		mTaskSend.remove(cardID);
		if (ct != null) {
			mCardTmpList.put(cardID, ct);
			mPageAdapter.notifyDataSetChanged();
		} else if (cbi != null) {
			// try to remote load
			Intent i = new Intent(
					this,
					RemoteInfoLoader.class);
			i.putExtra("act_type",
					"wsd.card.ACT_LOAD_CARDINFO");

			String cardURI = cbi.getUriStr();
			i.putExtra("card_uri", cardURI);

			startService(i);
		}

	}


	class ContentAdapter extends PagerAdapter {

		/**
		 * Number of POSITION_NONE answers still owed after a refresh.
		 */
		private int mChildCount = 0;

		@Override
		public void notifyDataSetChanged() {
			// Example: with 3 cards, the count becomes 3, so the pager's next three
			// getItemPosition calls return POSITION_NONE. Every live page is then destroyed and
			// rebuilt with current data, and later calls fall back to the default answer.
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			int tRes = 0;
			if (mSavedCardInfoList != null) {
				tRes = mSavedCardInfoList.size();
			}
			return tRes;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is dropped from mChildList as well as from the container, so the next
			// instantiateItem at that position builds a fresh FCardView.
			container.removeView(mChildList.remove(position));
		}

		@Override
		public int getItemPosition(Object object) {
			int res = POSITION_UNCHANGED;
			if (mChildCount > 0) {
				mChildCount--;
				res = POSITION_NONE;
			} else {
				res = super.getItemPosition(object);
			}
			return res;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MyDebug.i("instantiateItem: " + position);
			// Reuses the cached view for this position, or creates and records a new one.
			CardBaseInfo tSimpleCardInfo = mSavedCardInfoList.get(position);
			FCardView vRes = mChildList.get(position);
			if (vRes == null) {
				vRes = new FCardView(ActivityGallery.this);
				mChildList.put(position, vRes);
			}

			CardTemplate cti = mCardTmpList.get(tSimpleCardInfo.getUUID());
			// With no template yet, a loader is started and the view gets a null template for now.
			// onCardTmpLoaded refreshes the pages once the template arrives.
			if (cti == null) {
				// start loading the template unless a loader is already running for this card
				CardTmpAndInfoLoader tmpTaks = mTaskSend
						.get(tSimpleCardInfo.getUUID());
				if (tmpTaks == null) {
					tmpTaks = new CardTmpAndInfoLoader(
							tSimpleCardInfo.getUUID(), null, false);
					tmpTaks.setLoadListener(ActivityGallery.this);
					mTaskSend.put(tSimpleCardInfo.getUUID(), tmpTaks);
					tmpTaks.start();
				}
			}

			vRes.setCardTemplate(cti);
			container.addView(vRes);
			return vRes;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// JazzyViewPager can wrap page views in OutlineContainer, so the wrapped first child
			// is compared with the object instantiateItem returned.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}
	}

	public class SimpleListLoaderTask extends
			AsyncTask<String, Integer, List<CardBaseInfo>> {
		@Override
		protected List<CardBaseInfo> doInBackground(String... params) {
			List<CardBaseInfo> res = null;
			CardUserInfo currUser = AuthManager.getInstance(getApplication())
					.getLoginUser(CardUserInfo.class);
			if (mListType == 100) {
				res = CertiManager.getInstance(CustomerApp.sGlobalContext)
						.dbGetCardBaseInfoByCreatorAndType(currUser.getUID(),
								mCardType);
			} else {
				res = CertiManager.getInstance(CustomerApp.sGlobalContext)
						.dbGetCardBaseInfoByHolderAndType(currUser.getUID(),
								mCardType);
			}
			return res;
		}

		@Override
		protected void onPostExecute(List<CardBaseInfo> result) {
			mTaskTypList = null;

			mSavedCardInfoList = result;

			mPageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A successful BC_CARDINFO_LOADED refreshes the pages, so cards still missing templates get
	 * new loaders. A delete removes the first entry whose UUID matches the one parsed from
	 * card_uri. Any other action reloads that card from the database into its cached template and
	 * list entry. The pager refreshes only when something matched.
	 */
	BroadcastReceiver mReceiverCardEdit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyDebug.i("onReceive" + intent.toString());
			String act = intent.getAction();
			String cardURI = intent.getStringExtra("card_uri");
			String tUuid = UriUtil.parseCardUUID(cardURI);
			boolean needUpdate = false;
			CardBaseInfo cbi;
			if (TextUtils.equals(act, "wsd.card.BC_CARDINFO_LOADED")) {
				boolean isLoadOK = intent.getBooleanExtra(
						"remote_res", false);
				// A failed remote load changes nothing here.
				if (!isLoadOK) {
					return;
				}
				// the card's info.json is here now: rebuild the pages so the missing template loads
				needUpdate = true;
			} else if (TextUtils.equals(act, "wsd.card.cardinfo.del")) {
				for (int i = 0; i < mSavedCardInfoList.size(); i++) {
					cbi = mSavedCardInfoList.get(i);
					if (TextUtils.equals(cbi.getUUID(), tUuid)) {
						mSavedCardInfoList.remove(i);
						needUpdate = true;
						break;
					}
				}
			} else {
				CardInfo ci = CertiManager.getInstance(getApplication())
						.loadCardInfoByUUID(tUuid);
				// Only the first entry with a matching UUID is replaced.
				for (int i = 0; i < mSavedCardInfoList.size(); i++) {
					cbi = mSavedCardInfoList.get(i);
					if (TextUtils.equals(cbi.getUUID(), tUuid)) {
						CardTemplate ct = mCardTmpList.get(cbi.getUUID());
						if (ct != null) {
							ct.setCardInfo(ci);
						}
						// the menu checks this list's status: keep it the stored card's
						mSavedCardInfoList.set(i, ci != null ? ci : cbi);
						needUpdate = true;
						break;
					}
				}
			}

			if (needUpdate) {
				mPageAdapter.notifyDataSetChanged();
			}
		}
	};

}
