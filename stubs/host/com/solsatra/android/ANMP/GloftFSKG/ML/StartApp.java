/*
 * The start: a host driver that runs the app as Android would, under Robolectric, with the
 * publisher stand-in and the engine stand-in. It launches the installer from the launcher, prints
 * each screen it shows, taps the buttons named in -Dtaps (by the end of their id: yes, no, ok,
 * cancel, retry...) in order, and, once the game starts, drives its GL surface and prints what the
 * engine received. -Dupdate.version=V plays a device installed eight days ago, with version V on
 * the update server.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftFSKG.ML.installer.GameInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.device();
		String version = System.getProperty("update.version");
		if (version != null) {
			Host.installData();
			Host.installedDaysAgo(8);
			Host.proxy(Host.publisher("--version", version, "--url", "http://downloads.publisher.example/FishingKing.apk"));
		} else {
			Host.proxy(Host.publisher());
		}
		Deque<String> taps = new ArrayDeque<>();
		for (String tap : System.getProperty("taps", "").split(","))
			if (!tap.trim().isEmpty())
				taps.add(tap.trim());

		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		String shown = "";
		long changed = System.currentTimeMillis();
		while (!installer.isFinishing() && System.currentTimeMillis() - changed < 8000) {
			Host.idle();
			String layout = Host.layout(installer);
			if (!layout.equals(shown)) {
				shown = layout;
				changed = System.currentTimeMillis();
				System.out.println("== screen " + layout);
				print(installer.findViewById(android.R.id.content));
			}
			String id = taps.isEmpty() ? null : button(installer.findViewById(android.R.id.content), taps.peek());
			if (id != null) {
				System.out.println("== tap " + id);
				taps.poll();
				Host.tap(installer, id);
				changed = System.currentTimeMillis();
			}
		}
		Host.idle();
		for (Object line : Host.publisherOutput.toArray())
			System.out.println("== publisher: " + line);
		Intent next = shadowOf(installer).getNextStartedActivity();
		if (!installer.isFinishing()) {
			System.out.println("== waiting on " + shown + " for a tap (taps left: " + taps + ")");
		} else if (next == null || next.getComponent() == null) {
			System.out.println("== the installer ended without the game" + (next == null ? "" : ", opening " + next.getData()));
		} else {
			System.out.println("== " + next.getComponent().getShortClassName() + " starts");
			int mark = Host.calls().size();
			FishingKing game = Robolectric.buildActivity(FishingKing.class, next).setup().get();
			GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					(proxy, method, args) -> null);
			DemoRenderer renderer = ((DemoGLSurfaceView) FishingKing.mGLView).mRenderer;
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, FishingKing.screenW, FishingKing.screenH);
			renderer.onDrawFrame(gl);
			Intent movie = shadowOf(game).getNextStartedActivity();
			if (movie != null)
				System.out.println("== " + movie.getComponent().getShortClassName() + " plays " + movie.getStringExtra("video_name"));
			System.out.println("== the engine received:");
			for (String call : Host.callsSince(mark))
				System.out.println("   " + call);
		}
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button)
			System.out.println("   [" + name(view) + "] " + ((Button) view).getText());
		else if (view instanceof TextView)
			System.out.println("   " + ((TextView) view).getText());
		else if (view instanceof ProgressBar)
			System.out.println("   progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	static String name(View view) {
		return view.getResources().getResourceEntryName(view.getId());
	}

	/** The id of the shown button whose id ends with _tap, or null. */
	static String button(View view, String tap) {
		if (view instanceof Button && name(view).endsWith("_" + tap))
			return name(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String id = button(((ViewGroup) view).getChildAt(i), tap);
				if (id != null)
					return id;
			}
		return null;
	}
}
