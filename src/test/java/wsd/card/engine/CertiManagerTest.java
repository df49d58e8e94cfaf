/*
 * Exercises CertiManager's card store under Robolectric. syncRow writes rows built from
 * server-style JSON the way a list sync does, addOrUpdateNewCardInfo saves whole cards, and the
 * tests read back per-type counts, first cards, stored info and files on disk. setUp clears both
 * singletons first, so each test gets stores bound to its own application. assertTypeCounts
 * compares records, in order, against alternating type and count arguments.
 */
package wsd.card.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The card store rules the card screens rest on: the per-type counts and first cards the main list
 * shows, a card going from its creator's list to its holder's, and delete leaving nothing behind.
 */
@RunWith(RobolectricTestRunner.class)
public class CertiManagerTest {

	private Application mApp;
	private CertiManager mCm;

	@Before
	public void setUp() throws Exception {
		// Each test has a new application; the stores must not keep the last one's database.
		resetSingleton(CertiManager.class);
		resetSingleton(ResourceManager.class);
		mApp = RuntimeEnvironment.getApplication();
		// Fetched after the reset, so getInstance builds a new manager on this application.
		mCm = CertiManager.getInstance(mApp);
	}

	@Test
	public void syncedListsGiveCountsPerTypeAndFirstCardForCreatorAndHolder() throws Exception {
		// rows as the list sync stores them from card_list: remove by uuid, then insert
		syncRow(serverCard("c-old", "coupon", "CREATED", "u1", 1000, null, 0));
		// c-new is held by u2, so it counts for u1 as creator and for u2 as holder.
		syncRow(serverCard("c-new", "coupon", "ASSIGNED", "u1", 2000, "u2", 2500));
		syncRow(serverCard("id-1", "id", "CREATED", "u1", 1500, null, 0));
		// got-1 is created by u2 and held by u1.
		syncRow(serverCard("got-1", "coupon", "ASSIGNED", "u2", 1200, "u1", 3000));
		syncRow(serverCard("c-new", "coupon", "ASSIGNED", "u1", 2000, "u2", 2500)); // synced again

		// u1 created c-old, c-new and id-1, which makes two coupons and one id. The repeated c-new
		// adds no count because syncRow removes by uuid before inserting.
		assertTypeCounts(mCm.dbGetTypeCardRecordByCreator("u1"), "coupon", 2, "id", 1);
		assertTypeCounts(mCm.dbGetTypeCardRecordByHolder("u1"), "coupon", 1);
		assertTypeCounts(mCm.dbGetTypeCardRecordByHolder("u2"), "coupon", 1);
		// An unknown creator gives an empty list, not null.
		assertTrue(mCm.dbGetTypeCardRecordByCreator("nobody").isEmpty());

		// the row's first card is the gallery's first page: newest created / most recently held
		List<CardBaseInfo> created = mCm.dbGetCardBaseInfoByCreatorAndType("u1", "coupon");
		// Newest first: c-new, created at 2000, comes before c-old, created at 1000.
		assertEquals(2, created.size());
		assertEquals("c-new", created.get(0).getUUID());
		assertEquals("c-old", created.get(1).getUUID());
		assertEquals("c-new", mCm.dbGetFirstSendCardByType("u1", "coupon").getUUID());
		CardBaseInfo held = mCm.dbGetFirstReceivCardByType("u1", "coupon");
		assertEquals("got-1", held.getUUID());
		assertEquals("u2", held.getCreatorID());
		assertEquals(CardStatus.ASSIGNED, held.getCardStatus());
		assertEquals(3000, held.getHoldTime());
		// u1 holds no id card, so there is no first card.
		assertNull(mCm.dbGetFirstReceivCardByType("u1", "id"));

		// a synced row has no info.json until it is downloaded
		assertNotNull(mCm.dbGetCardBaseInfoByUUID("got-1"));
		assertNull(mCm.loadCardInfoByUUID("got-1"));
	}

	@Test
	public void createdCardMovesToTheHoldersList() throws Exception {
		CardInfo ci = CardInfo.createCardInfoFromJSONStr(serverCard("card-1", "coupon", "CREATED", "u1", 1000, null, 0)
				.put("mPageValues", new JSONObject().put("0", new JSONObject().put("title", "Free tea")))
				.toString());
		assertTrue(mCm.addOrUpdateNewCardInfo(ci)); // saved by the editor
		assertTypeCounts(mCm.dbGetTypeCardRecordByCreator("u1"), "coupon", 1);
		assertTrue(mCm.dbGetTypeCardRecordByHolder("u2").isEmpty());

		// dispatched to u2, as the gallery does after card_assign
		ci.setCardStatus(CardStatus.ASSIGNED);
		ci.setHolderID("u2");
		ci.setHoldTime(5000);
		assertTrue(mCm.addOrUpdateNewCardInfo(ci));

		// u1 still counts it as created, and u2 now counts it as held.
		assertTypeCounts(mCm.dbGetTypeCardRecordByCreator("u1"), "coupon", 1);
		assertTypeCounts(mCm.dbGetTypeCardRecordByHolder("u2"), "coupon", 1);
		assertEquals("card-1", mCm.dbGetFirstReceivCardByType("u2", "coupon").getUUID());
		CardInfo loaded = mCm.loadCardInfoByUUID("card-1");
		assertEquals(CardStatus.ASSIGNED, loaded.getCardStatus());
		assertEquals("u2", loaded.getHolderID());
		// The page values from the JSON survive the save and the reload.
		assertEquals("Free tea", loaded.getPageValue(0).get("title"));

		// a later list sync marks it used: the stored card follows the row
		syncRow(serverCard("card-1", "coupon", "USED", "u1", 1000, "u2", 5000));
		assertEquals(CardStatus.USED, mCm.loadCardInfoByUUID("card-1").getCardStatus());
		assertEquals(CardStatus.USED, mCm.dbGetCardBaseInfoByUUID("card-1").getCardStatus());
	}

	@Test
	public void deleteRemovesRowInfoFileAndPictures() throws Exception {
		CardInfo ci = CardInfo.createCardInfoFromJSONStr(serverCard("card-2", "id", "CREATED", "u1", 1000, null, 0).toString());
		assertTrue(mCm.addOrUpdateNewCardInfo(ci));
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ResourceManager rm = ResourceManager.getInstance(mApp);
		// saveCardBitmap returns the URI later used both to read and to delete the picture.
		String picUri = rm.saveCardBitmap("card-2", "portrait", bmp);
		assertNotNull(rm.getBitmapFromURI(picUri));
		// a picture deleted is gone from memory too
		assertTrue(rm.deleteBitmapByURI(picUri));
		// After delete the read gives null, so no copy of the picture stays in memory.
		assertNull(rm.getBitmapFromURI(picUri));
		// Saved again, so the card has one picture left for the delete below.
		assertNotNull(rm.saveCardBitmap("card-2", "portrait", bmp));

		// info.json lives in the card's info directory, and pictures live in a separate res
		// directory, as the inequality check shows.
		File infoFile = new File(CertiManager.getCardInfoDir("card-2") + "info.json");
		File resDir = new File(CertiManager.getCardResDir("card-2"));
		assertTrue(infoFile.isFile());
		assertEquals(1, ResourceManager.getInstance(mApp).getLocalResFileListByCard("card-2").size());
		assertFalse(resDir.equals(infoFile.getParentFile()));

		mCm.deleteCardInfoByUUID("card-2");

		assertNull(mCm.dbGetCardBaseInfoByUUID("card-2"));
		assertNull(mCm.loadCardInfoByUUID("card-2"));
		assertFalse(infoFile.exists());
		assertFalse(resDir.exists());
		// With its only card gone, u1 has no type rows left.
		assertTrue(mCm.dbGetTypeCardRecordByCreator("u1").isEmpty());
	}

	/**
	 * The same remove-then-insert as the list sync, so a uuid synced twice leaves one row.
	 */
	private void syncRow(JSONObject serverCard) {
		CardBaseInfo cbi = CardBaseInfo.createFromJSONObj(serverCard);
		mCm.dbRemoveCardInfoByUUID(cbi.getUUID());
		mCm.dbInsertCardBaseInfo(cbi);
	}

	/**
	 * Keys follow the server's card fields; org.json drops a key whose value is null, so a null
	 * holder means no holder_id key at all.
	 */
	private static JSONObject serverCard(String uuid, String type, String status, String creator, long createTime,
			String holder, long holdTime) throws Exception {
		return new JSONObject().put("card_uuid", uuid).put("card_type", type).put("card_status", status)
				.put("creator_id", creator).put("create_time", createTime).put("holder_id", holder)
				.put("hold_time", holdTime);
	}

	private static void assertTypeCounts(List<CertiManager.TypeCardRecordInfo> records, Object... typeAndCount) {
		// Half the arguments are types and half are counts, so the record count must equal the
		// number of pairs.
		assertEquals(typeAndCount.length / 2, records.size());
		for (int i = 0; i < records.size(); i++) {
			assertEquals(typeAndCount[i * 2], records.get(i).mType);
			assertEquals(typeAndCount[i * 2 + 1], records.get(i).mCardCount);
		}
	}

	private static void resetSingleton(Class<?> clazz) throws Exception {
		// Clears the private static sGlobalInstance by reflection, so the next getInstance builds
		// a new instance.
		Field f = clazz.getDeclaredField("sGlobalInstance");
		f.setAccessible(true);
		f.set(null, null);
	}
}
