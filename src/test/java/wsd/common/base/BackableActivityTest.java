/*
 * Exercises the base screen classes and the login session under Robolectric. Three small
 * subclasses override the hooks a caller fills in: MenuScreen for BackableActivity, TabScreen for
 * BackableTabActivity and EventScreen for SysEventActivity. Each test builds one with
 * Robolectric's activity controller, drives its views or the static event senders, and checks what
 * the hooks recorded. Clicks that post work need the main looper idled before their effect can be
 * checked. popupList is how a test tells whether the submenu popup is open.
 */
package wsd.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsd.card.AppHost;
import wsd.common.base.auth.AuthManager;
import wsd.common.base.auth.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class BackableActivityTest {

	/** A screen as a caller writes it: content, icon, a menu with a submenu. */
	public static class MenuScreen extends BackableActivity {
		/**
		 * Menu ids in the order the hook received them, so a test can check which item arrived and
		 * that each pick arrived only once.
		 */
		final List<Integer> clicked = new ArrayList<Integer>();

		@Override
		protected void onCreateStart(Bundle savedInstanceState) {
			// The title-bar test expects the icon view to be VISIBLE because an icon was set here.
			setIcon(getResources().getDrawable(wsd.funny.card.R.drawable.app_icon));
		}

		@Override
		protected View onCreateContentView(Bundle savedInstanceState) {
			TextView tv = new TextView(this);
			tv.setText("orders");
			return tv;
		}

		@Override
		protected int getMenuResID() {
			// The test expects this resource to give two title-bar entries: a plain one first,
			// then one whose submenu has "Reset" as its second row.
			return wsd.funny.card.R.menu.base_example_menu;
		}

		@Override
		protected void onMenuClicked(int menuID) {
			clicked.add(menuID);
		}
	}

	public static class TabScreen extends BackableTabActivity {
		@Override
		protected int getTabCount() {
			// With 3 the test expects three radio buttons titled by getTabTitle, such as "Tab 2"
			// for index 2.
			return 3;
		}

		@Override
		protected String getTabTitle(int index) {
			return "Tab " + index;
		}
	}

	/** Hears the system events and one custom event; leaves logout/auth-failed to the base. */
	public static class EventScreen extends SysEventActivity {
		final List<String> heard = new ArrayList<String>();

		@Override
		protected String[] getAwaredCusEventList() {
			// Only actions listed here reach onCusNotiEvent; the test sends an Intent with this
			// action through sendCusNoti.
			return new String[] { "example.PING" };
		}

		@Override
		protected void onCusSysEventLogin(Intent intent) {
			// The user travels as a JSON string under PARA_USER_INFO and is parsed back into a
			// UserInfo here.
			heard.add("login " + JSON.parseObject(intent.getStringExtra(PARA_USER_INFO), UserInfo.class).getUID());
		}

		@Override
		protected void onCusSysEventUModify(Intent intent) {
			heard.add("modify " + JSON.parseObject(intent.getStringExtra(PARA_USER_INFO), UserInfo.class).mName);
		}

		@Override
		protected void onCusNotiEvent(String event, Intent intent) {
			heard.add(event);
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
	}

	/**
	 * Sets only the uid and the name; an empty uid is how the session test builds a user it
	 * expects to be refused.
	 */
	private static UserInfo user(String uid, String name) {
		UserInfo ui = new UserInfo();
		ui.setUID(uid);
		ui.mName = name;
		return ui;
	}

	/** The popup menu's list, from the windows on screen. */
	private static ListView popupList() {
		// The popup is its own window, so it is searched for among all window root views rather
		// than in the activity's tree. The isShown check skips a list that is still attached but
		// hidden, and null means no popup is open.
		for (View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
			ListView lv = (ListView) v.findViewById(R.id.oupeng_sort_menu_list);
			if (lv != null && lv.isShown()) {
				return lv;
			}
		}
		return null;
	}

	@Test
	public void loginSessionStoresReadsAndReplacesUser() {
		// Trace: the session starts empty; 42/Ann is stored; 43/Bob replaces it; a user with an
		// empty uid is refused and 43 stays; null clears the session and returns true.
		AuthManager am = AuthManager.getInstance(RuntimeEnvironment.getApplication());
		assertNull(am.getLoginUser());
		assertTrue(am.resetLoginUser(user("42", "Ann")));
		assertEquals("Ann", am.getLoginUser().mName);
		assertTrue(am.resetLoginUser(user("43", "Bob")));
		assertEquals("43", am.getLoginUser(UserInfo.class).getUID());
		assertFalse(am.resetLoginUser(user("", "Nobody")));
		assertEquals("43", am.getLoginUser().getUID());
		assertTrue(am.resetLoginUser(null));
		assertNull(am.getLoginUser());
	}

	@Test
	public void titleBarShowsTitleIconMenuAndSubmenuPicksReachOnMenuClicked() {
		// setup() runs create, start and resume, so the title bar, icon and content exist before
		// anything is checked.
		MenuScreen screen = Robolectric.buildActivity(MenuScreen.class).setup().get();
		screen.setTitle("Orders");
		assertEquals("Orders", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.icon).getVisibility());
		assertEquals("orders", ((TextView) ((ViewGroup) screen.findViewById(R.id.content_container)).getChildAt(0))
				.getText().toString());
		// One child per top-level menu item; child 0 is the plain item, drawn as an image.
		ViewGroup menu = (ViewGroup) screen.findViewById(R.id.action_menu_container);
		assertEquals(2, menu.getChildCount());
		assertNotNull(((ImageView) menu.getChildAt(0)).getDrawable());

		// a plain item reaches onMenuClicked at once, and opens no popup
		menu.getChildAt(0).performClick();
		assertEquals(wsd.funny.card.R.id.base_menu_refresh, (int) screen.clicked.get(0));
		assertNull(popupList());

		// an item with a submenu pops its items; a pick closes it and reaches onMenuClicked
		menu.getChildAt(1).performClick();
		// Showing the popup is posted, so the looper is idled before the window search.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = popupList();
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is built through the adapter so its title can be read and passed to
		// performItemClick with position 1.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Reset", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		list.performItemClick(row, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(wsd.funny.card.R.id.base_menu_reset, (int) screen.clicked.get(1));
		// A size of 2 shows that clicking the item with the submenu did not itself reach
		// onMenuClicked.
		assertEquals(2, screen.clicked.size());
		assertNull(popupList());

		// the title bar goes back
		screen.findViewById(R.id.action_bar).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tabBarOverPagerShowsThePageOfTheTab() {
		TabScreen screen = Robolectric.buildActivity(TabScreen.class).setup().get();
		// Idled so the posted tab and pager setup has run before the tab bar is read.
		shadowOf(Looper.getMainLooper()).idle();
		RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.tab_container);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
		assertEquals(3, tabs.getChildCount());
		assertEquals("Tab 2", ((TextView) tabs.getChildAt(2)).getText().toString());
		assertEquals(0, pager.getCurrentItem());

		tabs.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The pager holds only some pages as children, in no set order, so every child is searched
		// for the text of page 2.
		assertEquals(2, pager.getCurrentItem());
		boolean shown = false;
		for (int i = 0; i < pager.getChildCount(); i++) {
			shown |= "Content:2".equals(((TextView) pager.getChildAt(i)).getText().toString());
		}
		assertTrue(shown);

		// paging back checks the tab of the page
		pager.setCurrentItem(1, false);
		// Expects the checked radio id to equal the page index, so paging to page 1 checks the
		// button with id 1.
		assertEquals(1, tabs.getCheckedRadioButtonId());
	}

	@Test
	public void systemEventsSentByStaticSendersReachTheScreens() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		EventScreen screen = Robolectric.buildActivity(EventScreen.class).setup().get();

		// The senders broadcast through the application context, and the screen hears them only
		// after the looper is idled, in the order they were sent.
		SysEventActivity.sendCusSysLogIn(app, user("42", "Ann"));
		SysEventActivity.sendCusSysUserModify(app, user("42", "Anna"));
		SysEventActivity.sendCusNoti(app, new Intent("example.PING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[login 42, modify Anna, example.PING]", screen.heard.toString());
		assertFalse(screen.isFinishing());

		// logout and a failed authorisation close the screens that hear them
		SysEventActivity.sendCusSysLogOut(app, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// A second screen is built because the first is already finishing and could not show the
		// effect of the next event.
		EventScreen other = Robolectric.buildActivity(EventScreen.class).setup().get();
		SysEventActivity.sendCusSysAuthorFailed(app, user("42", "Ann"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
	}
}
