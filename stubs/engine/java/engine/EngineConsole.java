// Stand-in for the native Cocos2d-x engine in a session (stubs/engine/start, the README's start command). It starts the
// content server, creates Cloudbox under Robolectric, and reads lines from standard input:
// "WHAT ARG" is handed to Cloudbox.mHandler as the engine would send it (for 1000, ARG is a file
// holding a MediaItem in protobuf text format, sent as its bytes); "manufacturer NAME" sets the
// device's maker (Xiaomi opens the Mi player); "store KEY FILE" puts a file in the engine's
// localStorage (a .txtpb file as the PageData it holds in protobuf text format, any other as its
// bytes) and "set KEY VALUE" a value in its key-value store, as the native side does; any other
// word is a key name (LEFT, RIGHT, UP, DOWN, DPAD_CENTER, BACK, MENU...) sent to the front activity,
// a direction that the activity leaves moving the focus as the device does. Each activity a
// command starts is created from its intent and its screen saved as a PNG under target/screens; a
// finished one is paused, stopped and destroyed, and Cloudbox resumed.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.proto.MediaItem;
import cn.tellarel.proto.PageData;

import com.google.protobuf.TextFormat;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class EngineConsole {
	/** Runs the session under Robolectric's runner. */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(EngineConsole.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private int screens;

	@Test
	public void session() throws Exception {
		StubServer server = StubServer.start();
		// a TV has no touch screen: keys move the focus
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
		// every media the app opens plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<Cloudbox> home = Robolectric.buildActivity(Cloudbox.class).setup();
		Activity front = home.get();
		ActivityController<? extends Activity> shown = null;
		System.out.println("Cloudbox started");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\s+", 2);
			String arg = parts.length > 1 ? parts[1] : null;
			int calls = Cocos2dxActivity.nativeCalls.size();
			int requests = server.requests.size();
			int records = MobclickAgent.records.size();
			File file = arg == null ? null : new File(arg);
			boolean existed = file != null && file.isFile();
			if (parts[0].equals("manufacturer")) {
				ShadowBuild.setManufacturer(arg);
				System.out.println("> the device is made by " + arg);
				continue;
			} else if (parts[0].equals("store") || parts[0].equals("set")) {
				String[] kv = arg.split("\\s+", 2);
				if (parts[0].equals("set")) {
					Cocos2dxHelper.setStringForKey(kv[0], kv[1]);
				} else if (kv[1].endsWith(".txtpb")) {
					String text = new String(Files.readAllBytes(Paths.get(kv[1])), StandardCharsets.UTF_8);
					Cocos2dxLocalStorage.setByteItem(kv[0], TextFormat.parse(text, PageData.class).toByteArray());
				} else {
					Cocos2dxLocalStorage.setByteItem(kv[0], Files.readAllBytes(Paths.get(kv[1])));
				}
				System.out.println("> engine " + (parts[0].equals("set") ? "sets " : "stores ") + arg);
				continue;
			} else if (parts[0].matches("\\d+")) {
				int what = Integer.parseInt(parts[0]);
				Object obj = arg;
				if (existed) {
					// the engine names a file by its full path
					obj = file.getAbsolutePath();
				}
				if (what == 1000) {
					String text = new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8);
					obj = TextFormat.parse(text, MediaItem.class).toByteArray();
				}
				System.out.println("> engine sends " + line);
				Cloudbox.mHandler.sendMessage(Cloudbox.mHandler.obtainMessage(what, obj));
			} else {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0].toUpperCase());
				System.out.println("> key " + parts[0] + " to " + front.getClass().getSimpleName());
				boolean handled = front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
						: code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
				View focused = front.getWindow().getDecorView().findFocus();
				View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
				if (next != null && next.requestFocus(direction)) {
					System.out.println("  focus moves to " + (next.getId() == View.NO_ID ? next : front.getResources().getResourceEntryName(next.getId())));
				}
			}
			settle();
			for (Intent started = nextStarted(); started != null; started = nextStarted()) {
				String name = started.getComponent() == null ? null : started.getComponent().getClassName();
				if (Cloudbox.class.getName().equals(name)) {
					System.out.println("  back to Cloudbox");
					if (shown == null) {
						home.pause().resume();
					}
				} else if (name != null && name.startsWith("cn.tellarel.")) {
					Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
					if (shown == null) {
						home.pause();
					}
					shown = Robolectric.buildActivity(type, started).setup();
					front = shown.get();
					createSurfaces(front.getWindow().getDecorView());
					settle();
					System.out.println("  started " + type.getSimpleName() + " " + started.getExtras() + ", screen "
							+ saveScreen(front));
				} else {
					System.out.println("  asked the system for " + started + (started.getData() == null ? "" : " " + started.getData()));
				}
			}
			if (!parts[0].matches("\\d+") && front != home.get() && !front.isFinishing()) {
				System.out.println("  screen " + saveScreen(front));
			}
			if (shown != null && shown.get().isFinishing()) {
				System.out.println("  " + front.getClass().getSimpleName() + " finished");
				shown.pause();
				home.resume();
				shown.stop().destroy();
				shown = null;
				front = home.get();
				settle();
			}
			if (existed && !file.exists()) {
				System.out.println("  file " + arg + " deleted");
			}
			for (String call : Cocos2dxActivity.nativeCalls.subList(calls, Cocos2dxActivity.nativeCalls.size())) {
				System.out.println("  engine received " + call);
			}
			for (StubServer.Request r : server.requests.subList(requests, server.requests.size())) {
				System.out.println("  server got " + r.method + " " + r.host + r.path + " " + r.query);
			}
			for (String record : MobclickAgent.records.subList(records, MobclickAgent.records.size())) {
				System.out.println("  analytics got " + record);
			}
		}
		System.out.println("end of commands");
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the app's background work and timers run for about a second. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
	}

	/** The device gives each surface view its surface. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceView surface = (SurfaceView) view;
			for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
				cb.surfaceCreated(surface.getHolder());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private String saveScreen(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1280, 720);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}
}
