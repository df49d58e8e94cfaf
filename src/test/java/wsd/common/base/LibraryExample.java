/*
 * Walks through the base library the way a caller uses it, printing each step instead of
 * asserting. ExampleScreen builds a line chart with a day axis, registers itself with
 * EventDispatcher, and maps its menu items. Refresh calls the server and broadcasts the login, and
 * the screen then retitles itself. Share posts an event from a background thread, which the screen
 * hears on the main thread. Reset opens a confirm dialog that clears the chart. run() fires these
 * steps in order and waits with AppHost.waitFor for each asynchronous result before starting the
 * next.
 */
package wsd.common.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wsd.card.AppHost;
import wsd.common.base.auth.AuthManager;
import wsd.common.base.auth.UserInfo;
import wsd.common.base.invoker.InvokerJSON;
import wsd.common.base.invoker.InvokerUti;
import wsd.common.base.ui.DialogConfirm;
import wsd.common.base.ui.chart.LineChartAxis;
import wsd.common.base.ui.chart.LineChartGraph;
import wsd.common.base.ui.chart.LineChartView;
import wsd.common.base.uti.EventDispatcher;

/**
 * The base library used as a caller uses it: a screen on BackableActivity with a menu and a
 * submenu, a line chart, a confirm dialog, an invoker call to the server replacement, an event
 * posted and heard. Run: mvn -B -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	/**
	 * Indexed by axis coordinate: setCoordRange(DAYS.length, 1) yields the values 0 to 4, which
	 * the label generator casts to an index here.
	 */
	private static final String[] DAYS = { "Mon", "Tue", "Wed", "Thu", "Fri" };

	/** Posted on the event bus when the user shares the chart. */
	public static class SharedEvent {
		final String what;

		SharedEvent(String what) {
			this.what = what;
		}
	}

	public static class ExampleScreen extends BackableActivity {
		/**
		 * Kept in a field so that the Reset dialog's OK handler can clear it.
		 */
		LineChartGraph graph;
		/**
		 * Labels in the order the axis asked for them; run prints them to show which were drawn.
		 */
		final List<String> axisLabels = new ArrayList<String>();
		/**
		 * Set on the main thread by onEventMainThread and polled by run() through waitFor.
		 */
		boolean heardShare;

		@Override
		protected void onCreateStart(Bundle savedInstanceState) {
			setIcon(getResources().getDrawable(wsd.funny.card.R.drawable.app_icon));
		}

		@Override
		protected View onCreateContentView(Bundle savedInstanceState) {
			LinearLayout content = new LinearLayout(this);
			content.setOrientation(LinearLayout.VERTICAL);
			graph = new LineChartGraph(this);
			// The graph's top is 10, so the values 2 to 8 stay inside it.
			graph.setMax(10);
			graph.setData(new double[] { 2, 5, 4, 8, 6 });
			content.addView(graph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
			// the axis drawable is an attribute, which an app gives in its layout
			LineChartAxis days = new LineChartAxis(this, Robolectric.buildAttributeSet()
					.addAttribute(R.attr.lcvAxisBottom, "@drawable/wsd_line_chart_axis_mark").build());
			// As the widget test shows, the coordinates run from 0 up to, but not including, the
			// first argument, in steps of the second: here 0 to 4, one per day. The first label
			// (Mon) is left out unless the layout says otherwise.
			days.setCoordRange(DAYS.length, 1);
			days.setCoorGenerator(new LineChartView.ReadableCoorGenerator() {
				public String getReadableAxisLabelString(double value) {
					String label = DAYS[(int) value];
					axisLabels.add(label);
					return label;
				}

				public boolean shouldHighLight(int index) {
					return index == 3; // the best day
				}
			});
			content.addView(days);
			return content;
		}

		@Override
		protected void onCreateFinish(Bundle savedInstanceState) {
			setTitle("Weekly cards");
			// Registered once the screen is built and unregistered in onDestroy, so a destroyed
			// screen is not left on the bus.
			EventDispatcher.register(this);
		}

		@Override
		protected void onDestroy() {
			EventDispatcher.unregister(this);
			super.onDestroy();
		}

		@Override
		protected int getMenuResID() {
			return wsd.funny.card.R.menu.base_example_menu;
		}

		@Override
		protected void onMenuClicked(int menuID) {
			if (menuID == wsd.funny.card.R.id.base_menu_refresh) {
				System.out.println("menu: Refresh -> user_login at " + InvokerUti.ROOT_URL);
				signIn();
			} else if (menuID == wsd.funny.card.R.id.base_menu_share) {
				System.out.println("menu: Share -> event posted from a background thread");
				// Posted from a new thread; because its handler is named onEventMainThread, the
				// screen still hears the event on the main thread. titleView comes from the base
				// class.
				new Thread(() -> EventDispatcher.post(new SharedEvent("chart of " + titleView.getText()))).start();
			} else if (menuID == wsd.funny.card.R.id.base_menu_reset) {
				System.out.println("menu: Reset -> confirm dialog");
				DialogConfirm.show(this, "Reset", "Clear the chart?", new DialogConfirm.OnConfirmResult() {
					public void onConfirmOK(DialogConfirm dlg) {
						// Zeros bring every point down to the bottom of the chart.
						graph.setData(new double[] { 0, 0, 0, 0, 0 });
						System.out.println("dialog: OK -> chart cleared");
					}

					public void onConfirmCancle(DialogConfirm dlg) {
						System.out.println("dialog: Cancel");
					}
				});
			}
		}

		private void signIn() {
			// false sends user_login as a POSTed form.
			InvokerJSON login = new InvokerJSON(false);
			login.setHandlerJSON(new InvokerJSON.InvokerHandlerJSON() {
				public void onIJData(InvokerJSON invoker, JSONObject jobj) {
					System.out.println("server replied: " + jobj);
					UserInfo user = new UserInfo();
					user.setUID(jobj.getJSONObject("data").getString("user_id"));
					user.mName = jobj.getJSONObject("data").getString("display_name");
					// The session is stored first and then the login is broadcast; the screen's
					// onCusSysEventLogin retitles it, which is what run() waits for.
					AuthManager.getInstance(ExampleScreen.this).resetLoginUser(user);
					sendCusSysLogIn(ExampleScreen.this, user);
				}

				public void onIJFailedWrongJSON(InvokerJSON invoker, String serverRes) {
					System.out.println("not JSON: " + serverRes);
				}

				public void onIJFailedCancled(InvokerJSON invoker) {
					System.out.println("cancelled");
				}

				public void onIJFailedNetwork(InvokerJSON invoker, int responseCode, String errorStr) {
					System.out.println("network failure " + responseCode + " " + errorStr);
				}

				public void onIJFailedAuthor(InvokerJSON invoker, String nounce) {
					System.out.println("authorisation failed");
				}
			});
			login.invoke("user_login", "third_id", "example-account", "display_name", "Example user");
		}

		@Override
		protected void onCusSysEventLogin(Intent intent) {
			// The login broadcast carries the user as JSON under PARA_USER_INFO.
			UserInfo user = JSON.parseObject(intent.getStringExtra(PARA_USER_INFO), UserInfo.class);
			System.out.println("screen heard login of " + user.mName + " (" + user.getUID() + ")");
			setTitle("Weekly cards of " + user.mName);
		}

		public void onEventMainThread(SharedEvent event) {
			System.out.println("screen heard on the main thread: shared " + event.what);
			heardShare = true;
		}
	}

	private static ListView popupList() {
		for (View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
			ListView lv = (ListView) v.findViewById(R.id.oupeng_sort_menu_list);
			if (lv != null && lv.isShown()) {
				return lv;
			}
		}
		return null;
	}

	/**
	 * Opens the popup, idles so that it is shown, prints the row titles, then picks a row by
	 * position. The second idle lets the pick close the popup and reach onMenuClicked before the
	 * caller continues.
	 */
	private static void pickFromSubmenu(View menuIcon, int pick) {
		menuIcon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = popupList();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText()
					.toString());
		}
		System.out.println("submenu popup: " + items + ", picking " + items.get(pick));
		// No row view is passed; the pick is identified by its position and id alone.
		list.performItemClick(null, pick, pick);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		AppHost.prepare();
		ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
		ViewGroup menu = (ViewGroup) screen.findViewById(R.id.action_menu_container);
		System.out.println("title bar: " + ((TextView) screen.findViewById(R.id.title)).getText() + ", icon "
				+ (screen.findViewById(R.id.icon).getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", "
				+ menu.getChildCount() + " menu icons");
		// Sizes are those set by the layout pass that setup() triggered.
		System.out.println("chart: 5 values up to 10 on a " + screen.graph.getWidth() + "x" + screen.graph.getHeight()
				+ " graph, axis labels " + screen.axisLabels + " (Thu highlighted)");

		// Refresh: a plain menu item
		menu.getChildAt(0).performClick();
		// The title gains " of " only once the server has replied, the session is set and the
		// login broadcast has been heard.
		AppHost.waitFor(() -> ((TextView) screen.findViewById(R.id.title)).getText().toString().contains(" of "));
		System.out.println("title bar: " + ((TextView) screen.findViewById(R.id.title)).getText());

		// More: a submenu in a popup; pick Share, then Reset
		pickFromSubmenu(menu.getChildAt(1), 0);
		AppHost.waitFor(() -> screen.heardShare);
		pickFromSubmenu(menu.getChildAt(1), 1);
		// The dialog appears only after the Reset pick, so the test waits for it before reading
		// it.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		DialogConfirm dlg = (DialogConfirm) ShadowDialog.getLatestDialog();
		System.out.println("dialog: " + shadowOf(dlg).getTitle() + " / "
				+ ((TextView) dlg.findViewById(R.id.message)).getText());
		// OK reaches onConfirmOK, which clears the chart.
		dlg.findViewById(R.id.bt_ok).performClick();

		// back in the title bar closes the screen
		screen.findViewById(R.id.action_bar).performClick();
		System.out.println("back: screen finishing = " + screen.isFinishing());
	}
}
