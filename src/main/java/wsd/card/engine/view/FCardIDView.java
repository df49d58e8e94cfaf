/*
 * Fills other fields of an ID card view from the value typed into the item whose mIDName is
 * "shenfenzhenghao". The code's leading digits give area codes, a birth date and a gender digit;
 * the area codes are turned into names through a table that a background task reads once from an
 * asset into static maps shared by all instances. Gender, birthday and address are then written
 * into the matching items of the current page, with the card listener told of each change. A
 * random demo card can also be built with a portrait value.
 */
package wsd.card.engine.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsd.card.engine.CardInfo;
import wsd.card.engine.CardTemplate;
import wsd.card.engine.PageTemplate;
import wsd.card.engine.input.InputItemInfo;
import wsd.common.base.uti.MyDebug;
import wsd.common.base.uti.Util;

public class FCardIDView extends FCardView {
	public static final String CARD_TYPE_ID = "id";
	
	/**
	 * The first map holds code to name for every table line; the second nests province codes to
	 * city codes to district code lists. Both are volatile so the assignment made on the
	 * background thread is seen by the UI thread.
	 */
	private static volatile Map<String,String> sListCode2Name = null;
	private static volatile Map<String,Map<String,List<String>>> sMapProvince = null;
	
	/**
	 * Non-null while a load is running, so views created during the load do not start a second
	 * task.
	 */
	private static AreaCodeLoaderTask mAreaCodeLoaderTask = null;
	
	public FCardIDView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInitial();
	}
	
	public FCardIDView(Context context) {
		super(context);
		onInitial();
	}

	private void onInitial() {
		if (sListCode2Name == null && mAreaCodeLoaderTask == null) {
			//异步加载地区编码文件
			mAreaCodeLoaderTask = new AreaCodeLoaderTask();
			mAreaCodeLoaderTask.execute();
		}
	}

	@Override
	public void onInputValue(View vSrc, InputItemInfo tInputItem, String strRes) {
		super.onInputValue(vSrc, tInputItem, strRes);
		
		if(TextUtils.equals(tInputItem.mIDName, "shenfenzhenghao")) {
			onNewIDCode(strRes);
		}
	}
	
	private void onNewIDCode(String strCode) {
		if(TextUtils.isEmpty(strCode)) {
			return;
		}
		
		String provinceStr = null;
		String cityStr = null;
		String distriStr = null;
		
		String addrStr = null;
		String dateStr = null;
		String genderStr = null;
		
		// Each part is taken only if the code is long enough, e.g. "1234561990010237" gives
		// province "120000", city "123400", district "123456" and date "1990-01-02"; a
		// five-character code yields only province and city.
		int strLength = strCode.length();
		if(strLength >= 2) { //省
			provinceStr = strCode.substring(0, 2);
			provinceStr = provinceStr + "0000";
			if(strLength >= 4) { //市
				cityStr = strCode.substring(0,4);
				cityStr = cityStr + "00";
				if(strLength >= 6) { //县
					distriStr = strCode.substring(0, 6);
				
					if(strLength >= 14) { //年月日
						dateStr = strCode.substring(6, 10);//年
						dateStr = dateStr + "-" + strCode.substring(10, 12);//月
						dateStr = dateStr + "-" + strCode.substring(12, 14);//日
						
						if(strLength >= 17) { //性别
							genderStr = strCode.substring(16, 17);//性别
						}
					}
				}
			}
		}
		
		// sListCode2Name is set once the background task has read the whole area table; before
		// that there is no address to give. Codes not in the table add nothing to the address.
		if (sListCode2Name == null) {
			return;
		}
		if (!TextUtils.isEmpty(provinceStr)) {
			String provinceName = sListCode2Name.get(provinceStr);
			addrStr = provinceName == null ? "" : provinceName;
		}
		
		if (!TextUtils.isEmpty(cityStr)) {
			String cityName = sListCode2Name.get(cityStr);
			addrStr = addrStr + (cityName == null ? "" : cityName);
		}

		if (!TextUtils.isEmpty(distriStr)) {
			String distriName = sListCode2Name.get(distriStr);
			addrStr = addrStr + (distriName == null ? "" : distriName);
		}
		
		// The digit is reduced to its parity: even gives "1", odd gives "0"; a non-digit keeps the
		// default 1 and so gives "0".
		if(!TextUtils.isEmpty(genderStr)) {
			//1,0
			int tValue = 1;
			try{
				tValue = Integer.valueOf(genderStr);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
			if(tValue%2 == 0) {
				genderStr = "1"; //"女"
			} else {
				genderStr = "0"; //"男"
			}
		}
		String logMess = String.format("addrStr:%s dateStr:%s genderStr:%s", addrStr, dateStr, genderStr);
		MyDebug.i("onNewIDCode: " + logMess);
		// Birthday and gender are only written when at least one area name was found.
		if(TextUtils.isEmpty(addrStr)) {
			return;
		}
		
		// Only items on the card's current page are updated.
		CardTemplate ct = getCardTemplate();
		PageTemplate pti = ct.getPageTemplateByIndex(ct.getCurrPageIndex());
		List<InputItemInfo> inputList = pti.getInputItemList();
		if (inputList == null) {
			return;
		}
		for (InputItemInfo inputItem : inputList) {
			if (TextUtils.equals(inputItem.mIDName, "gender")) {//性别
				if(!TextUtils.isEmpty(genderStr)){
					// The listener is told of the new value before the item stores it.
					if (mCardValueChangedListener != null) {
						mCardValueChangedListener.onCardInputValueChanged(this, inputItem, genderStr);
					}
					inputItem.setTextValue(genderStr);
				}
			} else if (TextUtils.equals(inputItem.mIDName, "birthday")) {//生日
				if(!TextUtils.isEmpty(dateStr)) {
					if (mCardValueChangedListener != null) {
						mCardValueChangedListener.onCardInputValueChanged(this, inputItem, dateStr);
					}
					inputItem.setTextValue(dateStr);
				}
			} else if (TextUtils.equals(inputItem.mIDName, "zhuzhi")) {//地址
				if(!TextUtils.isEmpty(addrStr)) {
					String newAddrStr = addrStr;
					// The area names are put in front of whatever text the item already holds.
					if(!TextUtils.isEmpty(inputItem.getTextValue())) {
						newAddrStr = newAddrStr + inputItem.getTextValue();
					}
					
					if (mCardValueChangedListener != null) {
						mCardValueChangedListener.onCardInputValueChanged(this, inputItem, newAddrStr);
					}
					inputItem.setTextValue(newAddrStr);
				}
			}
		}
	}
	
	public class AreaCodeLoaderTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// The maps are filled here and assigned when complete, so other code sees them whole.
			Map<String,String> listCode2Name = new HashMap<String, String>();
			Map<String,Map<String,List<String>>> mapProvince = new HashMap<String,Map<String,List<String>>>();
			
			Map<String,List<String>> mapCity = null;
			List<String> listDistr = null;
			try {
				// Read as GBK; each line must be a code and a name separated by one space, and
				// other lines are skipped. A code ending "0000" starts a province, one ending "00"
				// starts a city under the latest province, and any other code joins the latest
				// city, so the file must list each province before its cities and each city before
				// its districts.
				InputStream is= getContext().getAssets().open("china_distr.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "GBK"));
				String fileLine;
				while((fileLine = in.readLine()) != null) {
					String[] fileArray = fileLine.split(" ");
					if(fileArray.length == 2) {
						String strCode = fileArray[0];
						String strName = fileArray[1];
						listCode2Name.put(strCode, strName);
						if(strCode.endsWith("0000")) {
							mapCity = new HashMap<String,List<String>>();
							mapProvince.put(strCode, mapCity);
						} else if(strCode.endsWith("00")) {
							listDistr = new ArrayList<String>();
							mapCity.put(strCode, listDistr);
						} else {
							listDistr.add(strCode);
						}
					}
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sMapProvince = mapProvince;
			// Assigned last because this field is what onInitial and onNewIDCode test to see
			// whether the table is ready.
			sListCode2Name = listCode2Name;
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// From here on the non-null table, not the task, stops further loads.
			mAreaCodeLoaderTask = null;
		}
	}
	
	private static final String[] DEMO_ID = new String[]{
		"id_portrait_1",
		"id_portrait_2",
		"id_portrait_3",
		"id_portrait_4",
		"id_portrait_5",
		"id_portrait_7",
		"id_portrait_7",
		"id_portrait_8",
		"id_portrait_9",
		"id_portrait_12",
		"id_portrait_13",
		"id_portrait_14",
		"id_portrait_15",
		"id_portrait_16",
		"id_portrait_17",
	};
	
	/**
	 * Creates a card of the id type and sets the "portrait" item on page 0 to a random DEMO_ID
	 * entry; nextInt(length) keeps the index within the array.
	 */
	public static CardInfo createRandomIDCard() {
		CardInfo info = CardInfo.createByType(CARD_TYPE_ID);
		info.resetPageItemValue(0,"portrait",DEMO_ID[Util.RDM.nextInt(DEMO_ID.length)]);
		return info;
	}
	
}
