/*
 * Starts the app the way a launcher would: the package manager supplies the package's launch
 * intent, and the activity it names is built and run. The test then checks that the running
 * application is QKApplication and that both sign-in buttons exist. Finally it draws the window's
 * decor view into a bitmap of the same size and writes it out as a PNG.
 */
package com.pelnonor.lianke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher activity that the manifest names opens in the real application,
 * and a screenshot of it is written to target/launch.png. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void launcherOpensLoginScreen() throws Exception {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelnonor.lianke");
		// The class comes from the intent rather than being named here, so the test follows
		// whatever the manifest declares; asSubclass throws ClassCastException if that class is
		// not an Activity.
		Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		assertEquals(QKApplication.class, activity.getApplication().getClass());
		assertNotNull(activity.findViewById(R.id.page_login_weibo));
		assertNotNull(activity.findViewById(R.id.page_login_qq));

		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory is missing there.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
