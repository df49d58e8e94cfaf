/*
 * Drives AnimEngine as a started Robolectric service and records the named phases shown while its
 * view is attached. run advances the main looper in 20 ms steps and reads private fields through
 * AppHost.field, until a condition holds or 20 seconds pass. The first test restarts the service
 * with a second animation during play; the second posts a parsed animation straight to the
 * engine's UI handler.
 */
package wsd.card.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import wsd.card.AppHost;
import wsd.card.pop.anim.AnimEngine;
import wsd.card.pop.anim.AnimLoader;
import wsd.card.pop.anim.AnimPhase;
import wsd.card.pop.anim.LiveAnim;

/**
 * The live animation service's rule for a start that comes while an animation plays (a second
 * Demo or Use): the running one stops at once and the new one plays all its phases.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimTest {

	@Test
	public void aStartWhilePlayingReplacesTheRunningAnimation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The static ID map is cleared so initMap rebuilds it for this application.
		AnimLoader.s_AnimIDToRes = null;
		AnimLoader.initMap(app);
		ServiceController<AnimEngine> sc = Robolectric.buildService(AnimEngine.class, start(app, "anim_heart"))
				.create().startCommand(0, 1);
		AnimEngine e = sc.get();
		View view = (View) AppHost.field(e, AnimEngine.class, "mAnimView");
		List<String> phases = new ArrayList<>();
		// Runs until anim_heart reaches its beat phase, so the second start arrives while it
		// plays.
		run(e, view, phases, () -> phases.contains("beat"));

		// A second start command, with start id 2, on the same service instance.
		sc.withIntent(start(app, "anim_fs_dese")).startCommand(0, 2);
		phases.clear();
		// Done once a phase was seen and the view has left the window, that is, once the new
		// animation has ended.
		run(e, view, phases, () -> !phases.isEmpty() && !view.isAttachedToWindow());
		assertEquals(List.of("start", "rise"), phases);
		assertEquals("anim_fs_dese", e.mAnimID);
		assertFalse(view.isAttachedToWindow());
	}

	@Test
	public void anAnimationWithoutAStartAttributeShowsItsStartPhase() throws Exception {
		AnimEngine e = Robolectric.buildService(AnimEngine.class).create().get();
		LiveAnim plain = AnimLoader.loadAnimInfo(new ByteArrayInputStream(("<anim-list id=\"plain\">"
				+ "<anim name=\"start\" res-id=\"live_anim/frames/fs_dese_start.gif\" width=\"0.3\" height=\"0.3\""
				+ " dur=\"300\"><effect-move start-x=\"0\" end-x=\"0.5\"/></anim></anim-list>").getBytes("UTF-8")));
		// The ID is set before the parsed LiveAnim is posted, under message 201, to the UI
		// handler.
		e.mAnimID = "plain";
		((Handler) AppHost.field(e, AnimEngine.class, "uiHandler")).obtainMessage(201, plain).sendToTarget(); // info loaded
		View view = (View) AppHost.field(e, AnimEngine.class, "mAnimView");
		List<String> phases = new ArrayList<>();
		run(e, view, phases, () -> !phases.isEmpty() && !view.isAttachedToWindow());
		assertEquals(List.of("start"), phases);
	}

	private static Intent start(Application app, String animId) {
		return new Intent(app, AnimEngine.class).putExtra(AnimEngine.PARA_ACTION_TYPE, AnimEngine.VALUE_ACTION_START)
				.putExtra(AnimEngine.PARA_ANIM_RES_ID, animId);
	}

	/** Runs the main looper until done holds; notes each phase shown in the window. */
	private static void run(AnimEngine e, View view, List<String> phases, java.util.function.BooleanSupplier done)
			throws Exception {
		// A deadline of 20 seconds of real time guards against a condition that never holds.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// A real 2 ms sleep between looper steps gives work off the main looper time to run.
			Thread.sleep(2);
			AnimPhase p = (AnimPhase) AppHost.field(e, AnimEngine.class, "mPhaseCurr");
			// A phase is noted only while the view is attached and only once, so phases holds the
			// order in which each was first shown.
			if (p != null && view.isAttachedToWindow() && !phases.contains(p.name)) {
				phases.add(p.name);
			}
		}
	}
}
