/*
 * Drives the card editor the way a user would. Each test reaches ActivityCardEdit from the main
 * list's add button or from the gallery, and changes fields with touch events aimed at a field's
 * centre, then answers the dialogs those taps open. Values are read back from the editor's
 * template, from CertiManager's stored copy and from the broadcasts sent. For a signed-in user
 * they are also read from the info.json that the local CardServer keeps per card. The helpers at
 * the end hold the tap geometry and the dialog handling that all tests share.
 */
package wsd.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cardserver.CardServer;
import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.auth.USER_TYPE;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardTemplate;
import wsd.card.engine.CertiManager;
import wsd.card.engine.ResourceManager;
import wsd.card.engine.input.InputDateItem;
import wsd.card.engine.input.InputItemInfo;
import wsd.card.engine.input.InputListItem;
import wsd.card.engine.input.InputSpinnerItem;
import wsd.card.engine.input.InputTextItem;
import wsd.card.engine.view.FCardIDView;
import wsd.funny.card.R;

/**
 * A card created from a template and edited through the editor's taps, saved by a
 * guest locally and by a signed-in user through card_add / card_update.
 */
@RunWith(RobolectricTestRunner.class)
public class CardEditTest {

	private CardServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// prepare starts CardServer only once, so mServer is the same instance in every test and
		// serverInfo can build URLs from its base URL.
		mServer = AppHost.prepare();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * A guest's card is saved on finish with no confirm dialog, and the list then holds exactly
	 * one row, showing that card.
	 */
	@Test
	public void guestCreatesCardFromTemplateAndTheListShowsIt() {
		ActivityMain main = AppHost.start();
		ActivityCardEdit edit = create(main, "心愿券");
		// the template's defaults: no values, the default text drawn
		assertEquals("coupon", edit.mCardTmp.mCardType);
		// Before typing, getTextValue is null while mStringDefaultValue holds the template's text,
		// so an untouched field stores nothing of its own.
		InputItemInfo wish = item(edit, "wish");
		assertNull(wish.getTextValue());
		assertEquals("请你吃一顿火锅", wish.mStringDefaultValue);

		type(edit, wish, "去看海");
		// item searches only the page on display, so the flip to page 1 must come before the note
		// field can be found and tapped.
		edit.findViewById(R.id.bt_flip).performClick();
		assertEquals(1, edit.mCardView.getDisplayedChild());
		type(edit, item(edit, "note"), "明天见");
		// The UUID is read while the editor is open; it is the key for loading the stored copy
		// after finish.
		String uuid = edit.mCardTmp.getCardInfo().getUUID();
		edit.finish();

		assertTrue(edit.isFinishing());
		CardInfo saved = CertiManager.getInstance(mApp).loadCardInfoByUUID(uuid);
		assertEquals("去看海", saved.getPageValue(0).get("wish"));
		assertEquals("明天见", saved.getPageValue(1).get("note"));
		FragmentMainCardList frag = main.mFragCardList;
		// The list fills in after the save, so this waits rather than asserting at once.
		AppHost.waitFor(() -> frag.rv_card_list.getChildCount() == 1 && uuid.equals(rowCardUUID(frag)));
	}

	/**
	 * A card saved with the new-card broadcast reaches the list, the gallery and then the editor;
	 * only an edit that changes a value saves and broadcasts an update.
	 */
	@Test
	public void editFromGallerySavesAChangeAndNothingWithoutOne() {
		ActivityMain main = AppHost.start();
		FragmentMainCardList frag = main.mFragCardList;
		AppHost.waitFor(() -> frag.mAdapter.mTaskTypList == null);
		CertiManager cm = CertiManager.getInstance(mApp);
		CardInfo ci = CardInfo.createByType("coupon");
		ci.resetPageItemValue(0, "wish", "去看海");
		AppHost.saveCard(ci, "wsd.card.cardinfo.new");
		AppHost.waitFor(() -> ci.getUUID().equals(rowCardUUID(frag)));
		// frame_cv on the first row is the tap target that opens ActivityGallery for this card.
		frag.rv_card_list.getChildAt(0).findViewById(R.id.frame_cv).performClick();
		ActivityGallery gallery = AppHost.next(main, ActivityGallery.class);

		ActivityCardEdit edit = openEdit(gallery);
		assertEquals("去看海", item(edit, "wish").getTextValue());
		type(edit, item(edit, "wish"), "去爬山");
		// The broadcast count is taken before leaving, so the first broadcast past it must be the
		// update action, not the new-card one sent earlier.
		int sent = broadcasts().size();
		edit.finish();
		assertEquals("去爬山", cm.loadCardInfoByUUID(ci.getUUID()).getPageValue(0).get("wish"));
		assertEquals("wsd.card.cardinfo.update", broadcasts().get(sent).getAction());

		// opened again and left without a change: nothing is saved
		ActivityCardEdit again = openEdit(gallery);
		assertEquals("去爬山", item(again, "wish").getTextValue());
		sent = broadcasts().size();
		again.finish();
		assertTrue(again.isFinishing());
		// An equal count before and after finish shows that an unchanged card sends no broadcast,
		// while the editor still closes.
		assertEquals(sent, broadcasts().size());
	}

	/**
	 * Covers each input kind in turn on page 0 of the coupon template, then checks that only the
	 * confirmed values reached the card.
	 */
	@Test
	public void eachKindOfFieldEditsItsValue() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityCardEdit edit = create(AppHost.start(), "心愿券");

		// text: the template's length rule (max 26) holds the OK button
		tap(edit, item(edit, "wish"));
		MaterialDialog input = latest();
		assertEquals("写下心愿", input.getTitleView().getText().toString());
		// This text has 27 characters and leaves OK disabled; the 26 characters set next enable
		// it.
		input.getInputEditText().setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七");
		assertFalse(input.getActionButton(DialogAction.POSITIVE).isEnabled());
		input.getInputEditText().setText("一二三四五六七八九十一二三四五六七八九十一二三四五六");
		assertTrue(input.getActionButton(DialogAction.POSITIVE).isEnabled());
		input.dismiss();
		// a text field with no length rule takes any length
		((InputTextItem) item(edit, "wish")).mMaxCharCount = -1;
		tap(edit, item(edit, "wish"));
		input = latest();
		input.getInputEditText().setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七");
		assertTrue(input.getActionButton(DialogAction.POSITIVE).isEnabled());
		input.dismiss();

		// list and spinner: the chosen index is the value, its entry is shown
		InputListItem sincerity = (InputListItem) item(edit, "sincerity");
		tap(edit, sincerity);
		choose(latest(), 0);
		// Index 0 is stored as the text "0", while mTextVision shows that entry's label.
		assertEquals("0", sincerity.getTextValue());
		assertEquals("一般", sincerity.mTextVision.getTextValue());
		InputSpinnerItem kind = (InputSpinnerItem) item(edit, "kind");
		tap(edit, kind);
		MaterialDialog spinner = latest();
		assertEquals("类型", spinner.getTitleView().getText().toString());
		// There are five entries; choosing index 3 stores "3" as kind, as the final map shows.
		assertEquals(5, spinner.getListView().getAdapter().getCount());
		choose(spinner, 3);
		assertEquals("礼物", kind.mValueList.mTextVision.getTextValue());

		// date: yyyy-MM-dd, shown in its three parts; the picker reopens on it
		InputDateItem expire = (InputDateItem) item(edit, "expire");
		tap(edit, expire);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 becomes 05 in the stored yyyy-MM-dd value.
		picker.updateDate(2031, 4, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled so that work posted by the button click runs before the value is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2031-05-09", expire.getTextValue());
		assertEquals("05", expire.mDateList.get(1).getTextValue());
		// Reopened, the picker shows month 4, so it starts from the stored date.
		tap(edit, expire);
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(4, picker.getDatePicker().getMonth());
		picker.dismiss();

		// image: picked, cropped to the field's size, saved as the card's picture
		tap(edit, item(edit, "photo"));
		// The tap starts a gallery pick for a result; its answer, a media URI, then starts the
		// crop request.
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// outputX must equal the field's scaled width, truncated to int.
		assertEquals((int) item(edit, "photo").mScaledWidth, crop.intent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		// The crop result is the file named by EXTRA_OUTPUT, so the test writes a 40x40 red PNG
		// there before replying RESULT_OK with an empty intent.
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream fo = new FileOutputStream(out.getPath())) {
			cropped.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		String uuid = edit.mCardTmp.getCardInfo().getUUID();
		// The value is an fcard URI built from the card UUID and the field name, and the file
		// lands in that card's resource directory.
		assertEquals("fcard://res/pic/" + uuid + "/photo.png", item(edit, "photo").getTextValue());
		assertTrue(new File(CertiManager.getCardResDir(uuid), "photo.png").exists());
		// picked again: the field shows the new picture
		tap(edit, item(edit, "photo"));
		pick = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		crop = shadowOf(edit).getNextStartedActivityForResult();
		// The URI stays the same, so a blue pixel at 0,0 shows that the stored file was replaced
		// and that the lookup returns the new picture.
		cropped.eraseColor(Color.BLUE);
		try (FileOutputStream fo = new FileOutputStream(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			cropped.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertEquals(Color.BLUE, ResourceManager.getInstance(mApp).getBitmapFromURI(item(edit, "photo").getTextValue())
				.getPixel(0, 0));

		// buddy: a guest is told to sign in
		tap(edit, item(edit, "targetholder"));
		// For a guest, tapping the buddy field shows the sign-in hint toast.
		assertEquals(edit.getString(R.string.hint_no_login), ShadowToast.getTextOfLatestToast());

		// every value went into the card
		assertEquals("{expire=2031-05-09, kind=3, photo=fcard://res/pic/" + uuid + "/photo.png, sincerity=0}",
				new TreeMap<>(edit.mCardTmp.getCardInfo().getPageValue(0)).toString());
	}

	/**
	 * The 18-digit ID number fills address, birthday and gender, and all four values are saved
	 * with the card.
	 */
	@Test
	public void idNumberFillsAddressBirthdayAndGenderOfTheSavedCard() throws Exception {
		ActivityCardEdit edit = create(AppHost.start(), "身份证");
		// Input starts only after the static mAreaCodeLoaderTask of FCardIDView has cleared.
		AppHost.waitFor(() -> AppHost.field(null, FCardIDView.class, "mAreaCodeLoaderTask") == null);
		InputItemInfo number = item(edit, "shenfenzhenghao");
		tap(edit, number);
		MaterialDialog input = latest();
		// Nineteen digits keep OK disabled; the 18-digit number set next is accepted.
		input.getInputEditText().setText("4403051985121200461");
		assertFalse(input.getActionButton(DialogAction.POSITIVE).isEnabled());
		input.getInputEditText().setText("440305198512120046");
		input.getActionButton(DialogAction.POSITIVE).performClick();
		// The looper is idled so the fields derived from the number are updated before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("广东省深圳市南山区", item(edit, "zhuzhi").getTextValue());
		assertEquals("女", ((InputListItem) item(edit, "gender")).mTextVision.getTextValue());
		assertEquals("1985-12-12", item(edit, "birthday").getTextValue());
		String uuid = edit.mCardTmp.getCardInfo().getUUID();
		edit.finish();
		CardInfo saved = CertiManager.getInstance(mApp).loadCardInfoByUUID(uuid);
		assertEquals("440305198512120046", saved.getPageValue(0).get("shenfenzhenghao"));
		assertEquals("广东省深圳市南山区", saved.getPageValue(0).get("zhuzhi"));
		assertEquals("1985-12-12", saved.getPageValue(0).get("birthday"));
		// The gender list stores the chosen index, so "1" is saved while the shown label is the
		// entry at that index.
		assertEquals("1", saved.getPageValue(0).get("gender"));
	}

	/**
	 * Two real server users: signing in with weibo creates the buddy, signing out stores a guest,
	 * and signing in with qq makes the current user.
	 */
	@Test
	public void signedInSaveWaitsForTheServerAndARefusalKeepsTheCardUnsaved() throws Exception {
		CardUserInfo buddy = AppHost.signIn(R.id.frame_login_weibo);
		AppHost.signOut();
		CardUserInfo me = AppHost.signIn(R.id.frame_login_qq);
		// buddies as the buddy sync stores them; "Zed" is no longer known to the server
		BuddyManager.getInstance(mApp).addBuddy(me.getUID(), buddy);
		// UID 99999 was never created through user_login, so the server refuses a card held by it.
		BuddyInfo gone = new BuddyInfo(USER_TYPE.U_QQ);
		gone.setUID("99999");
		gone.mName = "Zed";
		BuddyManager.getInstance(mApp).addBuddy(me.getUID(), gone);
		ActivityMain main = AppHost.start();
		ActivityCardEdit edit = create(main, "心愿券");
		String uuid = edit.mCardTmp.getCardInfo().getUUID();
		CertiManager cm = CertiManager.getInstance(mApp);

		// names come sorted down: Zed, then the weibo buddy, then "Add new"
		tap(edit, item(edit, "targetholder"));
		choose(latest(), 0);
		// The toast count is taken before saving, so the wait below ends only on a toast shown by
		// this save.
		int toasts = ShadowToast.shownToastCount();
		saveToServer(edit);
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// The refusal names the unknown UID, leaves the editor open and writes no database row for
		// the card.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("99999"));
		assertFalse(edit.isFinishing());
		assertNull(cm.dbGetCardBaseInfoByUUID(uuid));

		// Index 1 is the weibo buddy; this time the save completes and the editor closes.
		tap(edit, item(edit, "targetholder"));
		choose(latest(), 1);
		saveToServer(edit);
		AppHost.waitFor(edit::isFinishing);
		// targetholder is stored as name|UID, and holder_id on the server is the buddy's UID.
		assertEquals(buddy.mName + "|" + buddy.getUID(), cm.loadCardInfoByUUID(uuid).getPageValue(0).get("targetholder"));
		JSONObject onServer = new JSONObject(serverInfo(uuid));
		assertEquals(buddy.getUID(), onServer.getString("holder_id"));
		AppHost.waitFor(() -> uuid.equals(rowCardUUID(main.mFragCardList)));

		// a change made in the editor again goes out as card_update
		Intent i = new Intent(mApp, ActivityCardEdit.class).putExtra("create_new_type", "coupon").putExtra("card_id", uuid);
		ActivityCardEdit edit2 = Robolectric.buildActivity(ActivityCardEdit.class, i).setup().get();
		AppHost.waitFor(() -> edit2.mCardTmp != null);
		type(edit2, item(edit2, "wish"), "去看海");
		saveToServer(edit2);
		AppHost.waitFor(edit2::isFinishing);
		// The server's info.json text must now hold the new wish.
		assertTrue(serverInfo(uuid).contains("去看海"));
		assertEquals("去看海", cm.loadCardInfoByUUID(uuid).getPageValue(0).get("wish"));
	}

	// ---------------------------------------------------------------------------- helpers

	/** The + button, the template's display name in the dialog, the editor it opens. */
	private static ActivityCardEdit create(ActivityMain main, String displayName) {
		// Collects the dialog's labels so a display name maps to its index; the assertion prints
		// the whole list if either template is missing.
		FragmentMainCardList frag = main.mFragCardList;
		frag.bt_add.performClick();
		MaterialDialog types = latest();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < types.getListView().getAdapter().getCount(); i++) {
			names.add(types.getListView().getAdapter().getItem(i).toString());
		}
		assertTrue(names.toString(), names.contains("心愿券") && names.contains("身份证"));
		choose(types, names.indexOf(displayName));
		ActivityCardEdit edit = AppHost.next(main, ActivityCardEdit.class);
		// The editor's template is set after the activity is up, so the helper waits before any
		// field lookup.
		AppHost.waitFor(() -> edit.mCardTmp != null);
		return edit;
	}

	private static ActivityCardEdit openEdit(ActivityGallery gallery) {
		// The edit menu item is clicked only once the gallery's saved list is loaded and
		// non-empty.
		AppHost.waitFor(() -> gallery.mSavedCardInfoList != null && !gallery.mSavedCardInfoList.isEmpty());
		shadowOf(gallery).clickMenuItem(R.id.mn_item_edit);
		ActivityCardEdit edit = AppHost.next(gallery, ActivityCardEdit.class);
		AppHost.waitFor(() -> edit.mCardTmp != null);
		return edit;
	}

	/** Leaving the editor as a signed-in user: confirm the upload. */
	private static void saveToServer(ActivityCardEdit edit) {
		// A signed-in finish shows the dialog_msg_save confirm instead of closing; the content
		// text is checked to be sure this dialog is the latest one.
		edit.finish();
		MaterialDialog confirm = latest();
		assertEquals(edit.getString(R.string.dialog_msg_save), confirm.getContentView().getText().toString());
		confirm.getActionButton(DialogAction.POSITIVE).performClick();
	}

	private String serverInfo(String uuid) throws Exception {
		// Fetches the card's info.json straight from CardServer over HTTP and decodes it as UTF-8.
		return new String(new URL(mServer.getBaseUrl() + "static/card/" + uuid + "/info.json").openStream()
				.readAllBytes(), StandardCharsets.UTF_8);
	}

	private List<Intent> broadcasts() {
		// Every broadcast sent so far; the tests keep a size and look past it to find new ones.
		return shadowOf(mApp).getBroadcastIntents();
	}

	private static MaterialDialog latest() {
		// The cast fails when the latest dialog is not a MaterialDialog, such as the date picker,
		// which the date steps read through ShadowDialog directly.
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	private static void choose(MaterialDialog d, int which) {
		// The item is tapped first; a dialog that stays open with a visible OK button needs that
		// button pressed, and the final idle runs the choice's callbacks.
		AppHost.pick(d, which);
		if (d.isShowing() && d.getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE) {
			d.getActionButton(DialogAction.POSITIVE).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(ActivityCardEdit edit, InputItemInfo item, String text) {
		// Tap, fill the input dialog, confirm, then check that the field reports exactly the typed
		// text.
		tap(edit, item);
		MaterialDialog input = latest();
		input.getInputEditText().setText(text);
		input.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(text, item.getTextValue());
	}

	/** A tap in the middle of the field on the page shown (the page is fitted and centred). */
	private static void tap(ActivityCardEdit edit, InputItemInfo item) {
		// The field is tapped on the page now displayed; the page must be laid out first, so the
		// helper waits for a width.
		View page = edit.mCardView.getCurrentView();
		AppHost.waitFor(() -> page.getWidth() > 0);
		CardTemplate ct = edit.mCardTmp;
		// The template is fitted into the page keeping its ratio and centred. For example, with a
		// 1000x1000 page and a 500x250 template, zoom is 2, with no x margin and a y margin of
		// (1000-500)/2 = 250. A field at y 50 with height 50 is then hit at 250 + (50 + 25) * 2 =
		// 400.
		float zoom = Math.min(page.getWidth() / ct.getScaledWidth(), page.getHeight() / ct.getScaledHeight());
		float x = (page.getWidth() - ct.getScaledWidth() * zoom) / 2 + (item.mScaledPosX + item.mScaledWidth / 2) * zoom;
		float y = (page.getHeight() - ct.getScaledHeight() * zoom) / 2 + (item.mScaledPosY + item.mScaledHeight / 2) * zoom;
		// DOWN and UP at the same point, 50 ms apart, form one tap; the idle then runs the dialog
		// or intent it triggers.
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static InputItemInfo item(ActivityCardEdit edit, String name) {
		// Only the displayed page's fields are searched, matched by mIDName; a name on another
		// page fails with "no field".
		for (InputItemInfo iii : edit.mCardTmp.getPageTemplateByIndex(edit.mCardView.getCurrPageIndex())
				.getInputItemList()) {
			if (name.equals(iii.mIDName)) {
				return iii;
			}
		}
		throw new AssertionError("no field " + name);
	}

	private static String rowCardUUID(FragmentMainCardList frag) {
		// Only the first row is read, and null is returned for an empty list or a card view with
		// no template yet, so waits simply retry.
		if (frag.rv_card_list.getChildCount() < 1) {
			return null;
		}
		CardTemplate ct = ((wsd.card.engine.view.FCardView) frag.rv_card_list.getChildAt(0)
				.findViewById(R.id.ccv_card)).getCardTemplate();
		return ct == null ? null : ct.getCardInfo().getUUID();
	}
}
