package wsd.card;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsd.card.engine.CardInfo;
import wsd.card.engine.CardTemplate;
import wsd.card.engine.CertiManager;
import wsd.card.engine.view.FCardView;
import wsd.funny.card.R;

/**
 * The main screen's card list, per type the display name, the count and the first card
 * drawn, created and held lists switched from the action bar, refreshed by the card broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {

	private Application mApp;
	private CertiManager mCm;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void listShowsTypesCountsFirstCardsAndSwitchesCreatedAndHeld() throws Exception {
		ActivityMain main = AppHost.start();
		mCm = CertiManager.getInstance(main);
		FragmentMainCardList frag = main.mFragCardList;
		AppHost.waitFor(() -> frag.tv_empty.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.card_list_empty_send), frag.tv_empty.getText().toString());

		// the guest's cards as the editor stores them, then its "new" broadcast
		CardInfo older = AppHost.saveCard(CardInfo.createByType("coupon"), null);
		AppHost.saveCard(CardInfo.createByType("id"), null);
		CardInfo newer = AppHost.saveCard(CardInfo.createByType("coupon"), "wsd.card.cardinfo.new");
		awaitRows(frag, "心愿券", 2, newer.getUUID(), "身份证", 1, null);
		assertEquals(View.GONE, frag.tv_empty.getVisibility());

		// an updated first card is redrawn with its new values
		newer.resetPageItemValue(0, "wish", "看日出");
		AppHost.saveCard(newer, "wsd.card.cardinfo.update");
		AppHost.waitFor(() -> "看日出".equals(value(rowCard(frag, 0), "wish")));

		// a deleted card leaves the count and the next card first
		mCm.deleteCardInfoByUUID(newer.getUUID());
		mApp.sendBroadcast(new Intent("wsd.card.cardinfo.del").putExtra("card_uri", newer.getUriStr()));
		awaitRows(frag, "心愿券", 1, older.getUUID(), "身份证", 1, null);

		// held list: its own empty text, no + button; a held card synced in shows up
		main.getActionBar().setSelectedNavigationItem(1);
		AppHost.waitFor(() -> frag.mAdapter.getListType() == 200 && frag.tv_empty.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.card_list_empty_receiv), frag.tv_empty.getText().toString());
		assertEquals(View.GONE, frag.bt_add.getVisibility());
		assertEquals(0, frag.rv_card_list.getChildCount());
		CardInfo held = CardInfo.createCardInfoFromJSONStr(new JSONObject().put("card_type", "coupon")
				.put("card_uuid", "held-1").put("creator_id", "u9").put("card_status", "ASSIGNED")
				.put("holder_id", "000").put("hold_time", 5).toString());
		AppHost.saveCard(held, null);
		mApp.sendBroadcast(new Intent("wsd.card.BC_CARDLIST_HOLDED_REFRESH"));
		awaitRows(frag, "心愿券", 1, "held-1");

		// back to the created list
		main.getActionBar().setSelectedNavigationItem(0);
		awaitRows(frag, "心愿券", 1, older.getUUID(), "身份证", 1, null);
		assertEquals(View.VISIBLE, frag.bt_add.getVisibility());
	}

	/** Waits for the rows given as (display name, count, uuid of the card drawn or null: any). */
	private static void awaitRows(FragmentMainCardList frag, Object... rows) {
		AppHost.waitFor(() -> {
			RecyclerView rv = frag.rv_card_list;
			if (frag.mAdapter.mTaskTypList != null || rv.getChildCount() != rows.length / 3) {
				return false;
			}
			for (int i = 0; i < rv.getChildCount(); i++) {
				View row = rv.getChildAt(i);
				String count = frag.getString(R.string.main_item_card_count, rows[i * 3 + 1]);
				CardTemplate ct = rowCard(frag, i).getCardTemplate();
				if (!rows[i * 3].equals(text(row, R.id.tv_type)) || !count.equals(text(row, R.id.tv_count))
						|| ct == null || ct.getCardInfo() == null || (rows[i * 3 + 2] != null
								&& !rows[i * 3 + 2].equals(ct.getCardInfo().getUUID()))) {
					return false;
				}
			}
			return true;
		});
		// the first card is drawn: one page view per page of its template
		for (int i = 0; i < frag.rv_card_list.getChildCount(); i++) {
			FCardView cv = rowCard(frag, i);
			assertEquals(cv.getCardTemplate().getPageCount(), cv.getChildCount());
		}
	}

	private static FCardView rowCard(FragmentMainCardList frag, int index) {
		return (FCardView) frag.rv_card_list.getChildAt(index).findViewById(R.id.ccv_card);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String value(FCardView cv, String name) {
		CardTemplate ct = cv.getCardTemplate();
		for (wsd.card.engine.input.InputItemInfo iii : ct.getPageTemplateByIndex(0).getInputItemList()) {
			if (name.equals(iii.mIDName)) {
				return iii.getTextValue();
			}
		}
		return null;
	}
}
