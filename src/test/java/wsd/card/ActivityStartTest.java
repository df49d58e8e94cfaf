/*
 * Launches the app once per test after AppHost.prepare has reset singletons and the template flag,
 * then checks what the launcher left behind: templates loaded, a guest stored as the login user
 * and the main screen open under the app name.
 */
package wsd.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardTemplateManager;
import wsd.common.base.auth.AuthManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
	}

	@Test
	public void splashLoadsTemplatesStoresGuestAndOpensMainScreen() {
		ActivityMain main = AppHost.start();

		// prepare set S_FIRST_LOADED to false, so true here means this launch loaded the
		// templates.
		assertTrue(CardTemplateManager.S_FIRST_LOADED);
		assertTrue(CardTemplateManager.getInstance(main).getTemplateTypeList().contains("id"));
		CardUserInfo user = AuthManager.getInstance(RuntimeEnvironment.getApplication())
				.getLoginUser(CardUserInfo.class);
		assertTrue(user.isGuest());
		assertFalse(main.isFinishing());
		assertEquals(main.getString(wsd.funny.card.R.string.app_name), main.getTitle().toString());
	}
}
