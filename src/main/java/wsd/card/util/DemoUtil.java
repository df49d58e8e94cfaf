/*
 * Builds random sample users and buddies from Util's shared random generator. The list builders
 * call makeDemoBuddy once per entry.
 */
package wsd.card.util;

import java.util.ArrayList;
import java.util.List;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.CardUserInfo;
import wsd.card.auth.USER_TYPE;
import wsd.common.base.uti.Util;

public class DemoUtil {
	public static List<BuddyInfo> makeDemoBuddyList(int buddyCount) {
		List<BuddyInfo> res = new ArrayList<BuddyInfo>();
		for (int i = 0; i < buddyCount; i++) {
			BuddyInfo buddy = DemoUtil.makeDemoBuddy();
			res.add(buddy);
		}
		return res;
	}

	public static List<BuddyInfo> makeDemoBuddyList() {
		// nextInt(10) returns 0 to 9, so the list holds 2 to 11 buddies.
		return DemoUtil.makeDemoBuddyList(Util.RDM.nextInt(10) + 2);
	}
	
	
	
	public static CardUserInfo makeDemoCustomer() {
		CardUserInfo customer = new CardUserInfo();
		// Random ints may be negative or repeat, e.g. id_-42, so demo IDs are not guaranteed
		// unique.
		customer.setUID("id_" + Util.RDM.nextInt());
		// The length argument ranges from 4 to 7.
		customer.mName = Util.randmString(Util.RDM.nextInt(4) + 4);
		customer.mPortraitURL = Util.randomPortrait();
		customer.mPushID = Util.randmString(Util.RDM.nextInt(4) + 4);
		return customer;
	}

	public static BuddyInfo makeDemoBuddy() {
		// Buddies are of type U_GNIUS and, unlike the customer, get no push ID.
		BuddyInfo buddy = new BuddyInfo(USER_TYPE.U_GNIUS);
		buddy.setUID("id_" + Util.RDM.nextInt());
		buddy.mName= Util.randmString(Util.RDM.nextInt(4) + 4);
		buddy.mPortraitURL = Util.randomPortrait();
		 return buddy;
	}

}
