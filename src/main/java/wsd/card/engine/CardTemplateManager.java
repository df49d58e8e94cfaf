/*
 * Builds an in-memory catalog of card templates by parsing every ".xml" file in a "card_template"
 * directory, either from the app assets or from the app's private files directory. Which source it
 * uses depends on a template version kept in shared preferences. reloadTemplateList must run
 * before any lookup; when the chosen directory lists at least one entry, it replaces four
 * collections: file paths, card types and display names, kept index-aligned, plus a map from type
 * to parsed template. Type lookups read that map, and recreateCardTemplateByType parses a type's
 * stored file again.
 */
package wsd.card.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsd.common.base.uti.MyDebug;

public class CardTemplateManager {
	// 卡片存放目录
	public final static String S_LOCAL_TMP_DIR = "card_template";
	public final static String S_LOCAL_TMP_RES_DIR = S_LOCAL_TMP_DIR + "/res";

	private Context mContext;

	/**
	 * Path of each loaded template, at the same index as its type in mCardTypeList;
	 * getFileNameByType depends on that alignment.
	 */
	private List<String> mCardFileNameList;
	private List<String> mCardTypeList;
	/**
	 * Template mName values, in the same order as mCardTypeList.
	 */
	private List<String> mCardTypeDisplayList;
	/**
	 * Keyed by card type, which is the file name without ".xml".
	 */
	private Map<String, CardTemplate> mCardTemplateList;

	private static CardTemplateManager sGlobalInstance = null;
	/**
	 * Records which source the last reload used, so recreateCardTemplateByType knows whether
	 * stored paths are asset-relative or absolute file paths.
	 */
	private boolean mLoadFromAsset = true;

	/**
	 * Set after any reload finishes, even one that loaded nothing; the shown code never clears it.
	 */
	public static boolean S_FIRST_LOADED = false;

	private CardTemplateManager(Context tContext) {
		mContext = tContext;

	}

	/**
	 * Stores the application context rather than the caller's, so the shared instance does not
	 * keep the caller's context alive.
	 */
	public static CardTemplateManager getInstance(Context tContext) {
		if (sGlobalInstance == null) {
			sGlobalInstance = new CardTemplateManager(
					tContext.getApplicationContext());
		}
		return sGlobalInstance;
	}

	public synchronized void reloadTemplateList() {
		// Zero or less, including the -1 default when no version was ever saved, selects the
		// bundled assets; any positive version selects the local copy.
		int localTmpVersion = getOldLocalTmpVersion(mContext);
		if (localTmpVersion <= 0) {
			mLoadFromAsset = true;
		} else {
			mLoadFromAsset = false;
		}

		if (mLoadFromAsset) {
			loadTemplateFromAsset();
		} else {
			loadTemplateFromLocalFile();
		}
		S_FIRST_LOADED = true;
	}

	private void loadTemplateFromAsset() {
		try {
			// Names are relative to the directory; an empty listing keeps the previous collections
			// unchanged.
			String[] strFileNames = mContext.getAssets().list(S_LOCAL_TMP_DIR);
			if (strFileNames.length > 0) {
				mCardFileNameList = new ArrayList<String>();
				mCardTypeList = new ArrayList<String>();
				mCardTypeDisplayList = new ArrayList<String>();
				mCardTemplateList = new HashMap<String, CardTemplate>();

				for (String fileName : strFileNames) {
					// 加载xml文件的模板配置信息
					if (fileName.endsWith(".xml")) {
						// Uses lastIndexOf, so "bank.xml" gives "bank" and "a.xml.xml" gives
						// "a.xml"; a file named only ".xml" gives an empty type and is skipped.
						String cardType = fileName.substring(0,
								fileName.lastIndexOf(".xml"));
						if (!TextUtils.isEmpty(cardType)) {
							// Gives an asset-relative path such as "card_template/bank.xml", the
							// same form recreateCardTemplateByType later opens.
							final String fDir = String.format("%s%s%s",
									S_LOCAL_TMP_DIR, File.separator, fileName);

							InputStream is = mContext.getAssets().open(fDir);
							CardTemplate cti = SAXCardPraserHelper
									.createFromSAX(is);
							is.close();

							// A file that fails to parse goes into none of the four collections,
							// so they stay aligned.
							if (cti == null) {
								MyDebug.e("Can not parse template from asset: "
										+ fDir);
								continue;
							}

							// The type always comes from the file name, replacing whatever the
							// parser set.
							cti.mCardType = cardType;
							mCardFileNameList.add(fDir);
							mCardTypeList.add(cardType);
							mCardTemplateList.put(cardType, cti);
							mCardTypeDisplayList.add(cti.mName);
						}
					}
				}
			}
		} catch (IOException e) {
			// One IO failure ends the whole scan; templates added before it remain, so the catalog
			// can be partial.
			e.printStackTrace();
		}
	}

	private void loadTemplateFromLocalFile() {
		try {
			File localRoot = mContext.getFilesDir();
			final File localTmp = new File(localRoot, S_LOCAL_TMP_DIR);
			// If the directory is missing or is a plain file, the previous collections stay as
			// they were.
			if (localTmp.exists() && !localTmp.isFile()) {
				String[] strFileNames = localTmp.list();
				if (strFileNames.length > 0) {
					mCardFileNameList = new ArrayList<String>();
					mCardTypeList = new ArrayList<String>();
					mCardTypeDisplayList = new ArrayList<String>();
					mCardTemplateList = new HashMap<String, CardTemplate>();

					for (String fileName : strFileNames) {
						// 加载xml文件的模板配置信息
						if (fileName.endsWith(".xml")) {
							String cardType = fileName.substring(0,
									fileName.lastIndexOf(".xml"));
							if (!TextUtils.isEmpty(cardType)) {
								final File fDir = new File(
										localTmp.getAbsolutePath(), fileName);
								// An entry named like "x.xml" that is a directory is skipped.
								if (fDir.isDirectory()) {
									continue;
								}
								InputStream is = new FileInputStream(fDir);
								CardTemplate cti = SAXCardPraserHelper
										.createFromSAX(is);
								is.close();
								if (cti == null) {
									MyDebug.e("Can not parse template from asset: "
											+ fDir.getAbsolutePath());
									continue;
								}

								cti.mCardType = cardType;
								// Absolute path, so recreateCardTemplateByType can open it with
								// FileInputStream directly.
								mCardFileNameList.add(fDir.getAbsolutePath());
								mCardTypeList.add(cardType);
								mCardTemplateList.put(cardType, cti);
								mCardTypeDisplayList.add(cti.mName);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static final String PREF_NAME = "local_template_version";
	private static final String PREF_PARA_KEY = "key_tmp_version";

	/**
	 * Returns -1 when nothing has been saved, which sends reloadTemplateList to the assets.
	 */
	private int getOldLocalTmpVersion(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return sharedPref.getInt(PREF_PARA_KEY, -1);
	}

	/**
	 * commit writes synchronously; a positive value makes the next reload read the local
	 * directory.
	 */
	private void resetLocalTmpVersion(Context context, int newVersion) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPref.edit();
		ed.putInt(PREF_PARA_KEY, newVersion);
		ed.commit();
	}

	/**
	 * Returns the internal list itself; null until a reload has found entries.
	 */
	public List<String> getTemplateTypeDisplayList() {
		return mCardTypeDisplayList;
	}

	public List<String> getTemplateTypeList() {
		return mCardTypeList;
	}

	/**
	 * Gives "Unkonw" for an empty type, an empty or unloaded catalog, or an unknown type;
	 * otherwise the template's mName.
	 */
	public String getDisplayTypeName(String type) {
		String res = "Unkonw";
		synchronized (this) {
			if (!TextUtils.isEmpty(type) && (mCardTemplateList != null)
					&& (mCardTemplateList.size() >= 1)) {
				CardTemplate cti = mCardTemplateList.get(type);
				if (cti != null) {
					res = cti.mName;
				}
			}
		}
		return res;
	}

	/**
	 * Same fallbacks as getDisplayTypeName, returning the template's mLiveAnimID.
	 */
	public String getCardAnimID(String cardType) {
		String res = "Unkonw";
		synchronized (this) {
			if (!TextUtils.isEmpty(cardType) && (mCardTemplateList != null)
					&& (mCardTemplateList.size() >= 1)) {
				CardTemplate cti = mCardTemplateList.get(cardType);
				if (cti != null) {
					res = cti.mLiveAnimID;
				}
			}
		}
		return res;
	}

	public CardTemplate.DispatchType getCardDispatchType(String cardType) {
		// NONE is returned whenever the type cannot be resolved.
		CardTemplate.DispatchType res = CardTemplate.DispatchType.NONE;
		synchronized (this) {
			if (!TextUtils.isEmpty(cardType) && (mCardTemplateList != null)
					&& (mCardTemplateList.size() >= 1)) {
				CardTemplate cti = mCardTemplateList.get(cardType);
				if (cti != null) {
					res = cti.mDispatchType;
				}
			}
		}
		return res;
	}

	/**
	 * Parses the stored file again instead of returning the cached map entry; gives null when the
	 * type has no stored path or reading fails.
	 */
	public synchronized CardTemplate recreateCardTemplateByType(String strType) {
		CardTemplate cti = null;
		String fileName = getFileNameByType(strType);
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}
		try {
			// Relies on mLoadFromAsset from the last reload, which matches the form of the path
			// stored for the type.
			if (mLoadFromAsset) {
				InputStream is = mContext.getAssets().open(fileName);
				cti = SAXCardPraserHelper.createFromSAX(is);
				is.close();
				cti.mCardType = strType;
			} else {
				InputStream is = new FileInputStream(fileName);
				cti = SAXCardPraserHelper.createFromSAX(is);
				is.close();
				cti.mCardType = strType;
			}
		} catch (IOException e) {
			e.printStackTrace();
			cti = null;
		}

		return cti;
	}

	/**
	 * Linear search: with types ["bank", "id"], "id" matches at index 1 and returns the path at
	 * index 1 of mCardFileNameList.
	 */
	private String getFileNameByType(String strType) {
		if ((mCardTypeList == null) || TextUtils.isEmpty(strType)) {
			return null;
		}

		for (int i = 0; i < mCardTypeList.size(); i++) {
			String strName = mCardTypeList.get(i);
			if (TextUtils.equals(strType, strName)) {
				return mCardFileNameList.get(i);
			}
		}

		return null;
	}
}
