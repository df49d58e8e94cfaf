package wsd.card;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the launcher activity in Robolectric, lets the splash
 * hand on to the main screen, prints what is on screen and writes PNGs of it, with the left menu
 * closed and opened. Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		System.out.println("server replacement: " + AppHost.prepare().getBaseUrl());
		ActivityMain main = AppHost.start();
		View root = main.getWindow().getDecorView();

		System.out.println("== " + main.getClass().getSimpleName() + ", visible texts:");
		printTexts(root);
		save(root, "target/start-main.png");

		main.toggle();
		AppHost.waitFor(() -> true);
		System.out.println("== left menu opened (home button), visible texts:");
		printTexts(root);
		save(root, "target/start-menu.png");
		System.out.println("== screenshots: target/start-main.png, target/start-menu.png");
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof Spinner) {
			Adapter list = ((Spinner) v).getAdapter();
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("    (list entry) " + list.getItem(i));
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}

	private static void save(View root, String path) throws IOException {
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
