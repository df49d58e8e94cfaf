/*
 * Checks the confirm dialog, the line chart, the tinted image view and the event bus, each against
 * a plain Activity that setUp builds fresh. Recorder replaces three Canvas draw calls with text
 * entries, so drawing can be compared as a string; red paint is marked with "!". layout() gives a
 * view an exact size, so drawn coordinates can be predicted. mHeard collects confirm callbacks
 * across the dialogs of one test.
 */
package wsd.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wsd.card.AppHost;
import wsd.common.base.ui.ColorfulmageView;
import wsd.common.base.ui.DialogConfirm;
import wsd.common.base.ui.chart.LineChartAxis;
import wsd.common.base.ui.chart.LineChartGraph;
import wsd.common.base.ui.chart.LineChartView;
import wsd.common.base.uti.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/** A canvas that notes what is drawn on it. */
	static class Recorder extends Canvas {
		final List<String> drawn = new ArrayList<String>();

		Recorder() {
			// The bitmap only gives the canvas a size; the overridden draw calls never touch it.
			super(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// The "!" suffix marks text drawn in red, which is how highlighted and coloured labels
			// show in the expected strings.
			drawn.add(paint.getColor() == Color.RED ? text + "!" : text);
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			drawn.add(String.format("line %.0f,%.0f-%.0f,%.0f", startX, startY, stopX, stopY));
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			drawn.add(String.format("dot %.0f,%.0f", cx, cy));
		}
	}

	public static class Subscriber {
		/**
		 * Synchronized because a background thread posts to the bus while the test thread reads
		 * the list.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		public void onEvent(String event) {
			got.add(event);
		}

		public void onEventMainThread(Integer event) {
			// Notes the thread of delivery, so the test can check that onEventMainThread ran on
			// the main looper.
			got.add(event + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
		}
	}

	private final List<String> mHeard = new ArrayList<String>();
	private final DialogConfirm.OnConfirmResult mConfirm = new DialogConfirm.OnConfirmResult() {
		public void onConfirmCancle(DialogConfirm dlg) {
			mHeard.add("cancel");
		}

		public void onConfirmOK(DialogConfirm dlg) {
			mHeard.add("ok");
		}
	};

	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void layout(View v, int w, int h) {
		// EXACTLY specs force the size to w by h whatever the view would ask for.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	@Test
	public void confirmDialogShowsTitleAndMessageAndOkReachesItsListener() {
		DialogConfirm dlg = DialogConfirm.show(mActivity, "Delete card", "Delete this card?", mConfirm);
		assertSame(dlg, ShadowDialog.getLatestDialog());
		assertEquals("Delete card", shadowOf(dlg).getTitle().toString());
		TextView message = (TextView) dlg.findViewById(R.id.message);
		assertEquals("Delete this card?", message.getText().toString());
		dlg.findViewById(R.id.bt_ok).performClick();
		assertEquals("[ok]", mHeard.toString());
		assertFalse(dlg.isShowing());
	}

	@Test
	public void confirmDialogCancelButtonAndBackReachOnConfirmCancle() {
		// A null title and an empty message: the message view is expected to be GONE.
		DialogConfirm dlg = DialogConfirm.show(mActivity, null, "", mConfirm);
		assertEquals(View.GONE, dlg.findViewById(R.id.message).getVisibility());
		dlg.findViewById(R.id.bt_cancle).performClick();
		assertEquals("[cancel]", mHeard.toString());

		dlg = DialogConfirm.show(mActivity, "Leave", "Leave without saving?", mConfirm);
		// Cancelling also reaches onConfirmCancle; the looper is idled because the cancel notice
		// is posted.
		dlg.cancel(); // the back key
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[cancel, cancel]", mHeard.toString());
		assertFalse(dlg.isShowing());
	}

	@Test
	public void lineChartDrawsSeriesWithAxesAndLabels() {
		LineChartGraph graph = new LineChartGraph(mActivity);
		graph.setMax(4);
		graph.setData(new double[] { 1, 3, 2 });
		layout(graph, 200, 100);
		Recorder rec = new Recorder();
		// Trace for width 200, height 100, max 4: x = 0, 100, 200 for the three points; y = 100 -
		// v/4*100, giving 75, 25 and 50 for 1, 3 and 2.
		graph.draw(rec);
		// x spread over the width, y from the bottom (0) to the top (max); dots and values from
		// the second point on
		assertEquals("[line 0,75-100,25, line 100,25-200,50, dot 100,25, dot 100,25, 3, dot 200,50, dot 200,50, 2]",
				rec.drawn.toString());

		// a time axis (bottom edge) with the caller's labels, one highlighted; the first is left out
		LineChartAxis time = new LineChartAxis(mActivity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.lcvAxisBottom, "@drawable/wsd_line_chart_axis_mark").build());
		time.setCoorGenerator(new LineChartView.ReadableCoorGenerator() {
			public String getReadableAxisLabelString(double value) {
				return (int) value + "h";
			}

			public boolean shouldHighLight(int index) {
				return index == 2;
			}
		});
		// Coordinates 0, 1, 2 and 3; 0 is left out by default, leaving 1h, 2h and 3h, and index 2
		// turns "2h" red.
		time.setCoordRange(4, 1);
		layout(time, 200, 40);
		rec = new Recorder();
		time.draw(rec);
		assertEquals("[1h, 2h!, 3h]", rec.drawn.toString());

		// a value axis (left edge) with its own labels in the layout's label colour (red), the first
		// one shown
		LineChartAxis value = new LineChartAxis(mActivity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.lcvAxisLeft, "@drawable/wsd_line_chart_axis_mark")
				.addAttribute(R.attr.lcvLabelTextColor, "#FFFF0000")
				.addAttribute(R.attr.lcvIgnoreFirstLabel, "false").build());
		// Coordinates 0 and 0.5, printed with two decimals. lcvIgnoreFirstLabel false keeps 0.00,
		// and lcvLabelTextColor makes both labels red.
		value.setCoordRange(1, 0.5);
		layout(value, 60, 100);
		rec = new Recorder();
		value.draw(rec);
		assertEquals("[0.00!, 0.50!]", rec.drawn.toString());
	}

	@Test
	public void tintedImageTakesTheFilterColourOfItsAttribute() {
		ColorfulmageView tinted = new ColorfulmageView(mActivity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.wsdFilterColor, "#FFFF0000").build());
		tinted.setImageDrawable(new BitmapDrawable(mActivity.getResources(),
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		// The expected filter is red in SRC_IN mode, applied both to the view and to the drawable
		// set on it.
		PorterDuffColorFilter red = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		assertEquals(red, tinted.getColorFilter());
		assertEquals(red, tinted.getDrawable().getColorFilter());

		// without the attribute the image is left as it is
		ColorfulmageView plain = new ColorfulmageView(mActivity);
		// Without wsdFilterColor no filter is set.
		assertNull(plain.getColorFilter());
	}

	@Test
	public void eventBusDeliversPostsToRegisteredSubscribersOnly() throws Exception {
		Subscriber s = new Subscriber();
		EventDispatcher.register(s);
		// The test expects no duplicate delivery: "hello" is recorded once.
		EventDispatcher.register(s); // a second register changes nothing
		EventDispatcher.post("hello");
		Thread poster = new Thread(() -> EventDispatcher.post(Integer.valueOf(7)));
		poster.start();
		// Joined so that the Integer has been posted before the wait; it reaches the subscriber on
		// the main thread.
		poster.join();
		AppHost.waitFor(() -> s.got.size() == 2);
		assertEquals("[hello, 7 on main]", s.got.toString());

		EventDispatcher.unregister(s);
		// Not delivered once s is unregistered, as the later check on s shows.
		EventDispatcher.post("gone");

		// a group is unregistered at once
		Subscriber g = new Subscriber();
		EventDispatcher.register(g, EventDispatcher.Group.Main);
		EventDispatcher.post("in group");
		// Unregistering by group removes g without a reference to it, so "after group" is never
		// recorded.
		EventDispatcher.unregister(EventDispatcher.Group.Main);
		EventDispatcher.post("after group");
		assertEquals("[hello, 7 on main]", s.got.toString());
		assertEquals("[in group]", g.got.toString());
	}
}
