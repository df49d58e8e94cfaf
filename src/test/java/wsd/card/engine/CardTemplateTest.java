/*
 * Checks the card engine under Robolectric against the bundled templates and small XML snippets.
 * setUp reloads the shared CardTemplateManager's template list before each test. Each test then
 * gets a template by type, or parses a one-page card built by parse, and reads its items through
 * kinds and item, which walk a page's input item list. Values arrive through a CardInfo set on the
 * template, through setTextValue, or through FCardIDView's input callback, and the tests read back
 * what each item shows. glyphs captures the positions an item passes to drawPosText on a Canvas
 * subclass that draws nothing.
 */
package wsd.card.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import wsd.card.AppHost;
import wsd.card.engine.input.InputBuddy;
import wsd.card.engine.input.InputDateItem;
import wsd.card.engine.input.InputIdentityItem;
import wsd.card.engine.input.InputImgItem;
import wsd.card.engine.input.InputItemInfo;
import wsd.card.engine.input.InputListItem;
import wsd.card.engine.input.InputSpinnerItem;
import wsd.card.engine.input.InputTextItem;
import wsd.card.engine.view.FCardIDView;
import wsd.card.engine.view.VerticalTextSpinner;

/**
 * The engine rules the card screens rest on: templates parsed into pages and typed input items with
 * their defaults, each input kind's value rule, and the ID number filling the ID card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTemplateTest {

	/**
	 * Robolectric's application for the current test; the manager and the views are built on it.
	 */
	private Application mApp;
	/**
	 * Comes from getInstance, so it may outlive a test; setUp reloads its template list every
	 * time.
	 */
	private CardTemplateManager mCtm;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		mApp = RuntimeEnvironment.getApplication();
		mCtm = CardTemplateManager.getInstance(mApp);
		// Reloading here replaces any template list left by an earlier test before a type is
		// looked up.
		mCtm.reloadTemplateList();
	}

	@Test
	public void templatesParseIntoPagesOfTypedItemsWithDefaults() {
		// the + dialog's names and the types are the same templates at the same index
		assertEquals(mCtm.getTemplateTypeList().indexOf("coupon"), mCtm.getTemplateTypeDisplayList().indexOf("心愿券"));
		// Asserting equal indexes ties each type to its display name, so the + dialog can map a
		// picked row back to a type.
		assertEquals(mCtm.getTemplateTypeList().indexOf("id"), mCtm.getTemplateTypeDisplayList().indexOf("身份证"));
		assertEquals("身份证", mCtm.getDisplayTypeName("id"));

		CardTemplate ct = mCtm.recreateCardTemplateByType("coupon");
		assertEquals("心愿券", ct.mName);
		assertEquals(CardTemplate.DispatchType.SPECIFY, ct.mDispatchType);
		assertEquals("anim_heart", ct.mLiveAnimID);
		// kinds lists each page's input types in document order, so the two strings fix both the
		// order and the kind of every element on both pages.
		assertEquals(2, ct.getPageCount());
		// Widths are template units times S_SCALE_FACTOR; the coupon is 30 units wide.
		assertEquals(30 * CardTemplate.S_SCALE_FACTOR, ct.getScaledWidth(), 0.01);
		assertEquals("[TAG, IMG, TEXT, TAG, BUDDY, SPINNER, TAG, LIST, TAG, DATE, IMG]", kinds(ct, 0));
		assertEquals("[TAG, BARCODE, TAG, TEXT]", kinds(ct, 1));

		InputTextItem wish = (InputTextItem) item(ct, 0, "wish");
		assertEquals(26, wish.mMaxCharCount);
		assertEquals("写下心愿", wish.mHint);
		assertEquals("请你吃一顿火锅", wish.mStringDefaultValue);
		// Positions scale the same way, so a pos_x of 6.3 units reads back as 6.3 *
		// S_SCALE_FACTOR.
		assertEquals(6.3f * CardTemplate.S_SCALE_FACTOR, item(ct, 0, "expire").mScaledPosX, 0.01);
		// list default="2" is one based; a spinner is its tag and its list
		assertEquals("满满", ((InputListItem) item(ct, 0, "sincerity")).mTextVision.getTextValue());
		InputSpinnerItem kind = (InputSpinnerItem) item(ct, 0, "kind");
		assertEquals("类型", kind.mTag.mStringDefaultValue);
		// getEleArray gives the spinner's entries in template order, and its first entry is the
		// one shown by default.
		assertEquals("[吃饭, 看电影, 旅行, 礼物, 陪伴]", java.util.Arrays.toString(kind.mValueList.getEleArray()));
		assertEquals("吃饭", kind.mValueList.mTextVision.getTextValue());
		InputDateItem expire = (InputDateItem) item(ct, 0, "expire");
		// A date item keeps three text parts; part 1 is the middle one and defaults to "12".
		assertEquals(3, expire.mDateList.size());
		assertEquals("12", expire.mDateList.get(1).mStringDefaultValue);
		assertEquals("待指定", ((InputBuddy) item(ct, 0, "targetholder")).mTextVision.mStringDefaultValue);
		assertEquals(InputImgItem.ImgType.LANDVIEW, ((InputImgItem) item(ct, 0, "photo")).mImgType);
		assertEquals(InputImgItem.ImgType.TAG, ((InputImgItem) item(ct, 0, "stamp")).mImgType);

		CardTemplate id = mCtm.recreateCardTemplateByType("id");
		assertEquals(CardTemplate.DispatchType.NONE, id.mDispatchType);
		// The ID number has its own item class but reports the TEXT input type, with an
		// 18-character limit.
		InputItemInfo number = item(id, 0, "shenfenzhenghao");
		assertTrue(number instanceof InputIdentityItem);
		assertEquals(CeriInputType.TEXT, number.mInputType);
		assertEquals(18, ((InputIdentityItem) number).mMaxCharCount);
	}

	@Test
	public void unknownElementsAndAZeroListDefaultLeaveTheTemplateWhole() throws Exception {
		// Neither <note/> is an item kind: the page must still yield only the list and the text,
		// and the note between the list's items must not become an entry. The default of "0" lies
		// below the one-based range, and parsing must still finish with both entries kept.
		CardTemplate ct = parse("<note/><list name=\"l\" pos_x=\"0\" pos_y=\"0\" width=\"5\" height=\"1\" default=\"0\">"
				+ "<item>a</item><note/><item>b</item></list>"
				+ "<text name=\"t\" pos_x=\"0\" pos_y=\"2\" width=\"5\" height=\"1\">x</text>");
		assertEquals("[LIST, TEXT]", kinds(ct, 0));
		assertEquals("[a, b]", java.util.Arrays.toString(((InputListItem) item(ct, 0, "l")).getEleArray()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // glyphs with their real widths
	public void textAndTagGlyphsStayInTheirBoxesAndFollowGravity() throws Exception {
		// One 10-unit line is centred, and a 3-unit text and a 3-unit tag each get 26 letters, far
		// more than one line of that width holds.
		CardTemplate ct = parse("<text name=\"c\" pos_x=\"0\" pos_y=\"0\" width=\"10\" height=\"2\" gravity=\"CENTER\">ab</text>"
				+ "<text name=\"long\" pos_x=\"0\" pos_y=\"3\" width=\"3\" height=\"2\">abcdefghijklmnopqrstuvwxyz</text>"
				+ "<tag name=\"tag\" pos_x=\"0\" pos_y=\"6\" width=\"3\" height=\"2\">abcdefghijklmnopqrstuvwxyz</tag>");
		// a centred line leaves as much room on its left as on its right (the box is 150 wide)
		float[] centred = glyphs(item(ct, 0, "c"));
		// The right margin is the box width minus the end of the last glyph: the x of "b" plus its
		// width, measured with the paint the item drew with.
		float right = 150 - (centred[2] + mGlyphPaint.measureText("b"));
		// A tolerance of one pixel absorbs rounding in the centring.
		assertEquals(right, centred[0], 1);
		// one line's worth of glyphs is drawn, each inside its box, none at the origin
		for (String name : new String[] { "long", "tag" }) {
			float[] pos = glyphs(item(ct, 0, name));
			// pos holds x,y pairs, so half its length is the glyph count; more than one but fewer
			// than 26 means the text was cut to fit.
			assertTrue(name, pos.length / 2 > 1 && pos.length / 2 < 26);
			for (int i = 0; i < pos.length; i += 2) {
				// 45 is the right edge of a 3-unit box at the same scale as the 150-wide box (150
				// / 10 * 3). A y above zero shows that no glyph was left at the origin.
				assertTrue(name, pos[i] < 45 && pos[i + 1] > 0);
			}
		}
	}

	@Test
	public void spinnerReportsIndexesDrawsAnEmptyListAndYieldsToATouch() {
		VerticalTextSpinner s = new VerticalTextSpinner(mApp);
		// An exact measure and layout give the spinner a fixed 100 by 500 size before it scrolls
		// or draws.
		s.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		s.layout(0, 0, 100, 500);
		List<String> changes = new ArrayList<>();
		// The listener records old>new pairs, so the assertion checks both the starting index and
		// the reported one.
		s.setOnChangeListener((spinner, oldVal, newVal) -> changes.add(oldVal + ">" + newVal));
		// A generator with no strings, so both the scroll and the draw below run against an empty
		// list.
		s.setTextGenerator(new VerticalTextSpinner.TextGenerator() {
			public int getStringCount() {
				return 0;
			}

			public String getStringByIndex(int index) {
				return "";
			}
		});
		s.scrollTo(0, 200); // two rows of 100
		// A single change from 0 to 2 is reported for the scroll, although the generator has no
		// strings.
		assertEquals("[0>2]", changes.toString());
		// Drawing with zero strings must return without throwing; nothing it draws is checked.
		s.draw(new Canvas(Bitmap.createBitmap(100, 500, Bitmap.Config.ARGB_8888)));

		// a touch stops a running snap, so the finger moves the list alone
		Scroller snap = (Scroller) AppHost.field(s, VerticalTextSpinner.class, "mScroller");
		// Starts a snap from y 200 down a further 100, so a scroll is running when the finger
		// lands.
		snap.startScroll(0, 200, 0, 100);
		// An ACTION_DOWN at (50, 250), with down time, event time and meta state all 0.
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 250, 0));
		assertTrue(snap.isFinished());
	}

	@Test
	public void eachInputKindTakesItsValueByItsRule() {
		// Values are written into the CardInfo by item name first; setCardInfo then hands them to
		// the template's items, and each kind reads its string by its own rule.
		CardTemplate ct = mCtm.recreateCardTemplateByType("coupon");
		CardInfo ci = CardInfo.createByType("coupon");
		ci.resetPageItemValue(0, "sincerity", "9");
		// The spinner value "3" shows 礼物, the fourth of the five entries checked above, so spinner
		// values count from zero, unlike the list default.
		ci.resetPageItemValue(0, "kind", "3");
		ci.resetPageItemValue(0, "expire", "2014-08-26");
		// formatBuddyText joins name and ID with a bar, giving "Ann|7"; the buddy item splits that
		// back into the shown name and the ID.
		ci.resetPageItemValue(0, "targetholder", InputBuddy.formatBuddyText("Ann", "7"));
		ct.setCardInfo(ci);

		InputListItem sincerity = (InputListItem) item(ct, 0, "sincerity");
		assertEquals("十足", sincerity.mTextVision.getTextValue()); // an index past the end: the last
		InputSpinnerItem kind = (InputSpinnerItem) item(ct, 0, "kind");
		assertEquals("礼物", kind.mValueList.mTextVision.getTextValue());
		InputDateItem expire = (InputDateItem) item(ct, 0, "expire");
		// August is reported as month 7, counted from zero as Calendar does, while the middle date
		// part still shows "08".
		assertEquals("2014 7 26", expire.getYear() + " " + expire.getMonthOfYear() + " " + expire.getDayOfMonth());
		assertEquals("08", expire.mDateList.get(1).getTextValue());
		InputBuddy holder = (InputBuddy) item(ct, 0, "targetholder");
		assertEquals("Ann|7", holder.getTextValue());
		assertEquals("7", holder.getBuddyID());
		assertEquals("Ann", holder.mTextVision.getTextValue());
		// the back page's code carries the card's link
		assertEquals(ci.getUriStr(), item(ct, 1, "uri").getTextValue());

		// values that do not fit keep what is shown
		sincerity.setTextValue("x");
		// "x" is not an index, so the last shown entry stays.
		assertEquals("十足", sincerity.mTextVision.getTextValue());
		kind.setTextValue("");
		assertEquals("礼物", kind.mValueList.mTextVision.getTextValue());
		// A slash-separated date is refused, so the year stays 2014.
		expire.setTextValue("2015/01/02");
		assertEquals(2014, expire.getYear());
		// An empty name or a null ID leaves that side of the bar empty, but a null name gives null
		// even when the ID is empty.
		assertEquals("|7", InputBuddy.formatBuddyText("", "7"));
		assertEquals("Bob|", InputBuddy.formatBuddyText("Bob", null));
		assertNull(InputBuddy.formatBuddyText(null, ""));
	}

	@Test
	public void idNumberFillsTheFieldsItsDigitsGive() throws Exception {
		// The view gets a template holding a card from createRandomIDCard and then loads its
		// area-code table in the background. A null target makes AppHost.field read the static
		// task field, which is polled until it is cleared.
		FCardIDView view = new FCardIDView(mApp);
		CardTemplate ct = mCtm.recreateCardTemplateByType("id");
		ct.setCardInfo(FCardIDView.createRandomIDCard());
		view.setCardTemplate(ct);
		AppHost.waitFor(() -> AppHost.field(null, FCardIDView.class, "mAreaCodeLoaderTask") == null);
		List<String> told = new ArrayList<>();
		// Each item the view updates is heard in order, as name=value.
		view.setInputChangeListener((card, item, value) -> told.add(item.mIDName + "=" + value));

		// an odd 17th digit: male ("0", the list's first entry)
		view.onInputValue(view, item(ct, 0, "shenfenzhenghao"), "110101199003071233");
		assertEquals("[shenfenzhenghao=110101199003071233, gender=0, birthday=1990-03-07, zhuzhi=北京市市辖区东城区]",
				told.toString());
		assertEquals("男", ((InputListItem) item(ct, 0, "gender")).mTextVision.getTextValue());

		// only province and city digits: the address alone, in front of what it held
		told.clear();
		view.onInputValue(view, item(ct, 0, "shenfenzhenghao"), "4403");
		assertEquals("[shenfenzhenghao=4403, zhuzhi=广东省深圳市北京市市辖区东城区]", told.toString());

		// a district the table lacks adds nothing; before the table is read there is no address
		CardTemplate fresh = mCtm.recreateCardTemplateByType("id");
		fresh.setCardInfo(FCardIDView.createRandomIDCard());
		view.setCardTemplate(fresh);
		told.clear();
		view.onInputValue(view, item(fresh, 0, "shenfenzhenghao"), "110199");
		// The codes 11 and 1101 resolve, but 110199 is not in the table, so only province and city
		// appear.
		assertEquals("[shenfenzhenghao=110199, zhuzhi=北京市市辖区]", told.toString());
		// The static table is saved and then set to null by reflection, so the view acts as it
		// does before the table is read.
		Field table = FCardIDView.class.getDeclaredField("sListCode2Name");
		table.setAccessible(true);
		Object loaded = table.get(null);
		table.set(null, null);
		try {
			told.clear();
			view.onInputValue(view, item(fresh, 0, "shenfenzhenghao"), "110101");
			// With no table, only the number is reported.
			assertEquals("[shenfenzhenghao=110101]", told.toString());
		} finally {
			// Restored in finally, so later tests in this JVM still find the loaded table even if
			// the assertion fails.
			table.set(null, loaded);
		}
	}

	/** A one-page card of the given page XML, parsed as the templates are. */
	private static CardTemplate parse(String page) throws Exception {
		// The page sits inside a 10 by 10 unit card with dispatch none; sizes in the snippets use
		// the same units.
		return SAXCardPraserHelper.createFromSAX(new ByteArrayInputStream(("<card name=\"t\" width=\"10\" height=\"10\""
				+ " dispatch=\"none\"><page background=\"x\">" + page + "</page></card>").getBytes("UTF-8")));
	}

	/**
	 * Set by glyphs to the paint of the last drawPosText call and read after glyphs returns, to
	 * measure glyph widths.
	 */
	private Paint mGlyphPaint;

	/** The glyph positions (x, y pairs) the item draws. */
	private float[] glyphs(InputItemInfo item) {
		// A one-element array, because the anonymous Canvas cannot assign a local variable but can
		// fill an array slot.
		float[][] res = new float[1][];
		// drawPosText is overridden, so nothing is drawn and the bitmap's size does not matter;
		// only the last call's positions are kept.
		item.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
				// count glyphs take count * 2 floats, so the copy drops anything in the array past
				// them.
				res[0] = java.util.Arrays.copyOf(pos, count * 2);
				mGlyphPaint = paint;
			}
		});
		// null if the item never called drawPosText.
		return res[0];
	}

	private static String kinds(CardTemplate ct, int page) {
		// Input types in page list order, printed through List.toString.
		List<CeriInputType> res = new ArrayList<>();
		for (InputItemInfo iii : ct.getPageTemplateByIndex(page).getInputItemList()) {
			res.add(iii.mInputType);
		}
		return res.toString();
	}

	private static InputItemInfo item(CardTemplate ct, int page, String name) {
		// Returns the first item with that name on the page.
		for (InputItemInfo iii : ct.getPageTemplateByIndex(page).getInputItemList()) {
			if (name.equals(iii.mIDName)) {
				return iii;
			}
		}
		// A missing name fails the test here rather than returning null.
		throw new AssertionError("no field " + name);
	}
}
