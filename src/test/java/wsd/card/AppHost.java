package wsd.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cardserver.CardServer;
import wsd.card.auth.CardUserInfo;
import wsd.common.base.auth.AuthManager;

/**
 * Runs the app as a phone would: the server replacement on this machine, FileDownloader's service
 * bound in this process, the launcher activity handing on to the main screen. Used by the tests
 * and by the start command (StartApp).
 */
public final class AppHost {
	private static CardServer sServer;
	private static File sServerDir;

	/** Classes whose static singletons outlive a test in Robolectric's sandbox. */
	private static final String[] SINGLETONS = { "wsd.common.base.auth.AuthManager",
			"wsd.common.base.uti.ToastManager", "wsd.card.util.ToastManager",
			"wsd.card.auth.BuddyManager", "wsd.card.engine.ResourceManager",
			"wsd.card.engine.CertiManager", "wsd.card.engine.CardTemplateManager",
			"wsd.card.network.VolleyInstance", "wsd.card.storage.CardStorage",
			"com.umeng.socialize.UMShareAPI", "com.meiqia.core.MQManager" };

	private AppHost() {
	}

	/**
	 * Starts the server replacement once and points the app at it; call before the app's network
	 * classes load. Each test then starts like a new install: no singletons, no loaded templates.
	 */
	public static CardServer prepare() throws IOException {
		if (sServer == null) {
			sServerDir = Files.createTempDirectory("card-server").toFile();
			sServer = CardServer.start(0, sServerDir);
			System.setProperty("wsd.card.server", sServer.getBaseUrl());
		}
		for (String name : SINGLETONS) {
			try {
				Class<?> c = Class.forName(name);
				for (Field f : c.getDeclaredFields()) {
					if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		wsd.card.engine.CardTemplateManager.S_FIRST_LOADED = false;
		wsd.card.pop.anim.AnimLoader.s_AnimIDToRes = null;
		bindDownloadService();
		return sServer;
	}

	/** Runs the action while no server answers, then starts the server replacement again (same address, same data). */
	public static void withoutServer(Runnable action) throws IOException {
		int port = sServer.getPort();
		sServer.stop();
		try {
			action.run();
		} finally {
			sServer = CardServer.start(port, sServerDir);
		}
	}

	/**
	 * FileDownloader binds its service; here the host side hands it the service's binder. With
	 * process.non-separate it connects when the service starts, so the host side starts it too.
	 */
	private static void bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, FileDownloadService.SharedMainProcessService.class);
		ServiceController<FileDownloadService.SharedMainProcessService> sc = Robolectric
				.buildService(FileDownloadService.SharedMainProcessService.class, intent).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FileDownloadService.SharedMainProcessService.class),
				sc.get().onBind(intent));
	}

	/** Runs the main looper (its clock included) until the condition holds or 20 s pass. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one started next, created and resumed, waiting for it. */
	public static <T extends Activity> T next(Activity from, Class<T> clazz) {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!clazz.getName().equals(started[0].getComponent().getClassName())) {
			throw new AssertionError("started " + started[0].getComponent());
		}
		return Robolectric.buildActivity(clazz, started[0]).setup().get();
	}

	/**
	 * Signs in as a user would: the login screen's button of the given platform (e.g.
	 * R.id.frame_login_qq), the sign-in stand-in, then user_login on the server replacement.
	 */
	public static CardUserInfo signIn(int platformButton) {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(platformButton).performClick();
		AuthManager am = AuthManager.getInstance(RuntimeEnvironment.getApplication());
		// the login screen closes once user_login has answered: a user signed in before is replaced
		waitFor(() -> login.isFinishing() && am.getLoginUser(CardUserInfo.class) != null
				&& !am.getLoginUser(CardUserInfo.class).isGuest());
		return am.getLoginUser(CardUserInfo.class);
	}

	/** Launches the launcher activity and returns the main screen it hands on to. */
	public static ActivityMain start() {
		ActivityStart splash = Robolectric.buildActivity(ActivityStart.class).setup().get();
		return next(splash, ActivityMain.class);
	}
}
