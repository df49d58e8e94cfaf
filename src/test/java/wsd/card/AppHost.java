package wsd.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cardserver.CardServer;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CertiManager;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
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

	/** The services the app started that runServices leaves to the test (e.g. AnimEngine). */
	private static final List<Intent> sOtherServices = new ArrayList<>();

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
		sOtherServices.clear();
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

	/** Stores a guest as the signed-in user (no logout broadcast). */
	public static void signOut() {
		AuthManager.getInstance(RuntimeEnvironment.getApplication()).resetLoginUser(CardUserInfo.createGuestUser());
	}

	/** Stores the card as ActivityCardEdit does on save, then broadcasts the action for it (none for null). */
	public static CardInfo saveCard(CardInfo card, String action) {
		Application app = RuntimeEnvironment.getApplication();
		CertiManager.getInstance(app).addOrUpdateNewCardInfo(card);
		if (action != null) {
			app.sendBroadcast(new Intent(action).putExtra("card_uri", card.getUriStr()));
		}
		return card;
	}

	/** Calls a server function as the app's MultipartRequest does, parameters given as key, value, ...; its answer. */
	public static JSONObject call(String fun, String... keyValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return call(fun, params, null);
	}

	/** Calls a server function with the parameters and files (name to path, or null); its answer, of code 0. */
	public static JSONObject call(String fun, Map<String, String> params, Map<String, String> files) {
		JSONObject[] res = new JSONObject[1];
		VolleyInstance.getInstance(RuntimeEnvironment.getApplication()).getQueue().add(new MultipartRequest(
				ServerConst.getAPIUrl(fun), e -> {
					throw new AssertionError(e);
				}, r -> res[0] = r, params, files));
		waitFor(() -> res[0] != null);
		assertEquals(res[0].toString(), ServerConst.SERVER_OK, res[0].optInt("code", -1));
		return res[0];
	}

	/** The server's user that user_login gives for the parameters (third_id, user_type, display_name ...); its id. */
	public static String serverUser(String... keyValues) throws JSONException {
		return call("user_login", keyValues).getJSONObject("data").getString("user_id");
	}

	/** The last broadcast of the action, or null. */
	public static Intent broadcast(String action) {
		Intent res = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				res = i;
			}
		}
		return res;
	}

	/** Starts the sync service with the intent the app sends for the act type and its parameter. */
	public static void startRemoteInfoLoader(String act, String key, String value) {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, RemoteInfoLoader.class).putExtra(RemoteInfoLoader.PARA_ACT_TYPE, act)
				.putExtra(key, value));
	}

	/**
	 * Runs the services the app has started as the system does: each intent of the sync service
	 * delivered to one RemoteInfoLoader, FileDownloader's service started; keeps the others for
	 * startedService. Returns the act types of the sync intents.
	 */
	public static List<String> runServices() {
		Application app = RuntimeEnvironment.getApplication();
		List<String> acts = new ArrayList<>();
		ServiceController<RemoteInfoLoader> loader = null;
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			if (name.equals(RemoteInfoLoader.class.getName())) {
				if (loader == null) {
					loader = Robolectric.buildService(RemoteInfoLoader.class, i).create();
				}
				loader.withIntent(i).startCommand(0, acts.size() + 1);
				acts.add(i.getStringExtra(RemoteInfoLoader.PARA_ACT_TYPE));
			} else if (name.equals(FileDownloadService.SharedMainProcessService.class.getName())) {
				Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, i).create()
						.startCommand(0, 1);
			} else {
				sOtherServices.add(i);
			}
		}
		return acts;
	}

	/** The intent the app started the service with (one that runServices leaves to the test). */
	public static Intent startedService(Class<?> clazz) {
		runServices();
		for (Intent i : sOtherServices) {
			if (i.getComponent().getClassName().equals(clazz.getName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + clazz);
	}

	/** A private field's value (static: owner null). */
	public static Object field(Object owner, Class<?> clazz, String name) {
		try {
			Field f = clazz.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps the item at the position in the dialog's list. */
	public static void pick(MaterialDialog dialog, int position) {
		ListView lv = dialog.getListView();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}
}
