/*
 * Device runner (test classpath only; not part of the app): starts the stub API server, launches
 * com.renbera.general.Main under Robolectric as a device would, and prints the screen (activity,
 * visible texts, open dialogs) after launch and after each command read from standard input:
 *   tap <visible text or id-name> | hold <text> (long press) | swipe <text> (a list row away) | pull (to refresh)
 *   | link <url> (a tap on a link in the shown page) | type <id-name, label or hint>=<text> | back | wait [seconds] | location <lat>,<lng>
 *   | push [module=<id>] <message> (plays the push host: a RECEIVE broadcast) | notification (taps the newest notification)
 *   | post <first> <last>: <text> (another chat member writes into the current channel) | quit
 * With no input it prints the first screen the app settles on and ends. It plays the system's part:
 * starts the activities the app asks for (task and top flags, noHistory), finishes and resumes them, ends web page loads;
 * the push host answers REGISTER with a REGISTRATION; the gallery and camera answer with a picture.
 * Run it with plain java on the test classpath from the project root (README, "Start");
 * -Drunner.androidId=ID sets the device's ANDROID_ID (e.g. device-501, the stored user of app 877).
 */
package com.renbera.stubs.server;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.renbera.general.ApplicationHandler;
import com.renbera.modules.chat.ChatManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

public class DeviceRunner {

	public static void main(String[] args) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		StubApiServer.start();
		Result result = new JUnitCore().run(Device.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The device: one Robolectric "test" whose only method is the command loop. */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w411dp-h2000dp") // a tall screen: long forms fit without scrolling
	public static class Device {
		private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		private final Map<WebView, String> loadedPages = new WeakHashMap<>();
		private int broadcastsSeen;

		@Test
		public void run() throws Exception {
			Context app = RuntimeEnvironment.getApplication();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
			if (System.getProperty("runner.androidId") != null) {
				Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("runner.androidId"));
			}
			setLocation(32.7530, -97.3320);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			launch.setClassName(app, "com.renbera.general.Main");
			open(launch);
			settle(20000);
			print();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (!stack.isEmpty() && (line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				} else if (line.equals("quit")) {
					break;
				}
				System.out.println("> " + line);
				try {
					command(line);
				} catch (Exception e) {
					System.out.println("! " + e);
				}
				settle(20000);
				print();
			}
		}

		private void command(String line) throws Exception {
			String word = line.split(" ")[0];
			String arg = line.substring(word.length()).trim();
			if (word.equals("tap") || word.equals("hold") || word.equals("swipe")) {
				View view = find(arg, false);
				if (view == null) {
					throw new IllegalArgumentException("no visible text \"" + arg + "\"");
				}
				if (word.equals("tap")) {
					click(view);
				} else if (word.equals("hold")) {
					hold(view);
				} else {
					swipe(view);
				}
			} else if (word.equals("type") && arg.contains("=")) {
				View view = find(arg.substring(0, arg.indexOf('=')).trim(), true);
				if (view == null) {
					throw new IllegalArgumentException("no field with id, label or hint \"" + arg.substring(0, arg.indexOf('=')) + "\"");
				}
				// as a finger would: focus the field (the one left loses focus), then type
				view.requestFocus();
				if (view.getRootView() == top().get().getWindow().getDecorView()) {
					shadowOf(top().get()).setCurrentFocus(view);
				}
				((EditText) view).setText(arg.substring(arg.indexOf('=') + 1));
			} else if (word.equals("back")) {
				Dialog dialog = topDialog();
				if (dialog != null) {
					dialog.onBackPressed();
				} else {
					// the back key, down and up, as the device sends it to the activity
					Activity activity = top().get();
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			} else if (word.equals("pull")) {
				pull();
			} else if (word.equals("link") && !arg.isEmpty()) {
				link(arg);
			} else if (word.equals("wait")) {
				long end = System.currentTimeMillis() + (long) (1000 * (arg.isEmpty() ? 1 : Double.parseDouble(arg)));
				while (System.currentTimeMillis() < end) {
					step();
					Thread.sleep(20);
				}
			} else if (word.equals("location") && arg.contains(",")) {
				setLocation(Double.parseDouble(arg.split(",")[0].trim()), Double.parseDouble(arg.split(",")[1].trim()));
			} else if (word.equals("push") && !arg.isEmpty()) {
				Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName());
				if (arg.startsWith("module=") && arg.contains(" ")) {
					push.putExtra("module_id", arg.substring("module=".length(), arg.indexOf(' ')));
					arg = arg.substring(arg.indexOf(' ') + 1).trim();
				}
				RuntimeEnvironment.getApplication().sendBroadcast(push.putExtra("message", arg).putExtra("message_id", "push-" + System.currentTimeMillis()));
			} else if (word.equals("post") && arg.indexOf(' ') > 0 && arg.indexOf(':') > arg.indexOf(' ')) {
				post(arg.substring(0, arg.indexOf(' ')), arg.substring(arg.indexOf(' ') + 1, arg.indexOf(':')).trim(), arg.substring(arg.indexOf(':') + 1).trim());
			} else if (word.equals("notification")) {
				NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
				List<Notification> posted = shadowOf(manager).getAllNotifications();
				if (posted.isEmpty()) {
					throw new IllegalArgumentException("no notification");
				}
				Notification newest = posted.get(posted.size() - 1);
				System.out.println("(notification: " + newest.extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
				open(shadowOf(newest.contentIntent).getSavedIntent());
			} else {
				throw new IllegalArgumentException("commands: tap <text or id> | hold <text> | swipe <text> | pull | link <url> | type <id, label or hint>=<text>"
						+ " | back | wait [s] | location <lat>,<lng> | push [module=<id>] <message> | notification | post <first> <last>: <text> | quit");
			}
		}

		/** Another member's app, on its own device, signs in and writes a message into the current chat channel. */
		private void post(String first, String last, String text) {
			String appId = ((ApplicationHandler) RuntimeEnvironment.getApplication()).getCurrentApp().getAppId();
			String channel = ChatManager.getInstance(RuntimeEnvironment.getApplication()).currentChannel;
			if (channel == null) {
				throw new IllegalArgumentException("no chat channel");
			}
			String uid = "member-" + (first + "-" + last).toLowerCase();
			FirebaseDatabase database = FirebaseDatabase.getInstance();
			Map<String, Object> user = new HashMap<>();
			user.put("app_id", Integer.valueOf(appId));
			user.put("first_name", first);
			user.put("last_name", last);
			database.getReference("users/" + uid).setValue(user);
			database.getReference("apps/" + appId + "/online/" + uid).child("online_since").setValue(ServerValue.TIMESTAMP);
			Map<String, Object> message = new HashMap<>();
			message.put("created", ServerValue.TIMESTAMP);
			message.put("firebase_user_id", uid);
			message.put("message", text);
			message.put("modified", ServerValue.TIMESTAMP);
			message.put("seen_by", new ArrayList<>(Collections.singletonList(uid)));
			DatabaseReference messages = database.getReference("apps/" + appId + "/channels/" + channel + "/messages");
			messages.child(messages.push().getKey()).setValue(message);
		}

		/** The push host: answers each REGISTER the app broadcasts with a REGISTRATION, and takes UNREGISTER. */
		private boolean pushHost() {
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			boolean busy = false;
			for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
				Intent broadcast = sent.get(broadcastsSeen);
				if ("com.google.android.c2dm.intent.REGISTER".equals(broadcast.getAction())) {
					String registrationId = "reg-" + broadcast.getStringExtra("sender") + "-" + System.currentTimeMillis();
					System.out.println("(push host: REGISTER sender=" + broadcast.getStringExtra("sender") + ", answered registration_id=" + registrationId + ")");
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
							.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("registration_id", registrationId));
					busy = true;
				} else if ("com.google.android.c2dm.intent.UNREGISTER".equals(broadcast.getAction())) {
					System.out.println("(push host: UNREGISTER)");
				}
			}
			return busy;
		}

		/** The gallery and the camera answer with a small picture of their own, RESULT_OK to the activity that asked. */
		private void answerPictureRequest(Intent request) throws IOException {
			File picture = File.createTempFile("runner-picture", ".jpg");
			picture.deleteOnExit();
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
				picture = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			}
			BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
			Graphics2D brush = image.createGraphics();
			brush.setColor(new Color(0x2E7D6B));
			brush.fillRect(0, 0, 120, 90);
			brush.dispose();
			ImageIO.write(image, "jpg", picture);
			System.out.println("(" + (Intent.ACTION_PICK.equals(request.getAction()) ? "gallery: picked " : "camera: took ") + picture + ")");
			shadowOf(top().get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		}

		private void setLocation(double lat, double lng) {
			LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}

		/** Runs the main looper and the system's part until nothing has happened for a while. */
		private void settle(long maxMillis) throws InterruptedException {
			long end = System.currentTimeMillis() + maxMillis;
			int quiet = 0;
			while (System.currentTimeMillis() < end && !stack.isEmpty() && quiet < 40) {
				quiet = step() ? 0 : quiet + 1;
				Thread.sleep(25);
			}
		}

		/** One tick: 25 ms of main looper time, started and finished activities, page loads. True when busy. */
		private boolean step() {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			boolean busy = false;
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				open(started);
				busy = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					close(controller, wasTop);
					if (wasTop && !stack.isEmpty()) {
						top().restart().start().resume().visible();
					}
					busy = true;
				}
			}
			for (View view : views(top() == null ? null : top().get().getWindow().getDecorView(), false)) {
				if (view instanceof WebView) {
					busy |= finishPageLoad((WebView) view);
				}
			}
			busy |= pushHost();
			if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
				ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			}
			return busy;
		}

		/** Starts an activity of this app on top (CLEAR_TASK and CLEAR_TOP drop older ones first); other intents go outside. */
		private void open(Intent intent) {
			Class<? extends Activity> type;
			try {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (Exception e) {
				System.out.println("(sent outside the app: " + intent.toUri(0) + (intent.getExtras() == null ? "" : " " + intent.getExtras()) + ")");
				if (Intent.ACTION_PICK.equals(intent.getAction()) || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
					try {
						answerPictureRequest(intent);
					} catch (IOException failed) {
						System.out.println("! " + failed);
					}
				}
				return;
			}
			boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				clearFrom(0);
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = 0; i < stack.size(); i++) {
					if (stack.get(i).get().getClass() == type) {
						// SINGLE_TOP keeps the old copy, which then gets the intent (and comes back if it was stopped)
						boolean wasTop = i == stack.size() - 1;
						clearFrom(singleTop ? i + 1 : i);
						if (singleTop) {
							top().newIntent(intent);
							if (!wasTop) {
								top().restart().start().resume().visible();
							}
							return;
						}
					}
				}
			}
			ActivityController<? extends Activity> below = top();
			if (below != null) {
				below.pause();
			}
			stack.add(Robolectric.buildActivity(type, intent).setup());
			if (below != null) {
				below.stop();
				// the system finishes a noHistory activity once another one is over it
				try {
					ActivityInfo info = below.get().getPackageManager().getActivityInfo(below.get().getComponentName(), 0);
					if ((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
						below.get().finish();
					}
				} catch (PackageManager.NameNotFoundException e) {
					// not in the manifest
				}
			}
		}

		/** Closes the activities from this place in the stack up; the top one was resumed. */
		private void clearFrom(int first) {
			int size = stack.size();
			for (int last = size - 1; last >= first; last--) {
				close(stack.remove(last), last == size - 1);
			}
		}

		/** The top activity is resumed, the ones below it are stopped. */
		private static void close(ActivityController<? extends Activity> controller, boolean resumed) {
			if (resumed) {
				controller.pause().stop();
			}
			controller.destroy();
			// the window manager drops the windows a destroyed activity leaves behind
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && activityOf(dialog) == controller.get()) {
					dialog.dismiss();
				}
			}
		}

		private ActivityController<? extends Activity> top() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1);
		}

		/** A real WebView ends its page load; Robolectric's does not, so the runner tells the client. */
		private boolean finishPageLoad(WebView webView) {
			ShadowWebView shadow = shadowOf(webView);
			String page = shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl()
					: shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : null;
			WebViewClient client = shadow.getWebViewClient();
			if (page == null || client == null || page.equals(loadedPages.get(webView))) {
				return false;
			}
			loadedPages.put(webView, page);
			client.onPageFinished(webView, page);
			return true;
		}

		/** The shown dialogs of the top activity, oldest first. */
		private List<Dialog> dialogs() {
			List<Dialog> shown = new ArrayList<>();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				Activity owner = activityOf(dialog);
				if (dialog.isShowing() && (owner == null || top() != null && owner == top().get())) {
					shown.add(dialog);
				}
			}
			return shown;
		}

		private static Activity activityOf(Dialog dialog) {
			Context context = dialog.getContext();
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			return context instanceof Activity ? (Activity) context : null;
		}

		private Dialog topDialog() {
			List<Dialog> shown = dialogs();
			return shown.isEmpty() ? null : shown.get(shown.size() - 1);
		}

		/** The first shown view with this text or id name (fields: id name, label before it, or hint): dialogs first, exact before partial. */
		private View find(String text, boolean field) {
			List<View> candidates = new ArrayList<>();
			List<Dialog> shown = dialogs();
			for (int i = shown.size() - 1; i >= 0; i--) {
				candidates.addAll(views(shown.get(i).getWindow().getDecorView(), true));
			}
			if (top() != null) {
				candidates.addAll(views(top().get().getWindow().getDecorView(), true));
			}
			for (boolean exact : new boolean[] {true, false}) {
				String label = null;
				for (View view : candidates) {
					if (field && view instanceof EditText && (matches(idName(view), text, exact) || matches(label, text, exact)
							|| matches(String.valueOf(((EditText) view).getHint()), text, exact))) {
						return view;
					}
					if (!field && (view instanceof TextView && matches(((TextView) view).getText().toString(), text, exact)
							|| exact && matches(idName(view), text, true))) {
						return view;
					}
					if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
						label = ((TextView) view).getText().toString();
					}
				}
			}
			return null;
		}

		private static boolean matches(String value, String text, boolean exact) {
			return value != null && (exact ? value.trim().equalsIgnoreCase(text) : value.toLowerCase().contains(text.toLowerCase()));
		}

		/** Clicks the view or its nearest clickable parent, or the list row that holds it. */
		private static void click(View view) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.isClickable() && v.isEnabled()) {
					v.performClick();
					return;
				}
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
					return;
				}
			}
			throw new IllegalArgumentException("nothing to click at " + view);
		}

		/** Long-presses the view or its nearest long-clickable parent. */
		private static void hold(View view) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.isLongClickable() && v.isEnabled()) {
					v.performLongClick();
					return;
				}
			}
			throw new IllegalArgumentException("nothing to hold at " + view);
		}

		/** Swipes the RecyclerView row that holds the view away, as its ItemTouchHelper does at the end of a fling. */
		private static void swipe(View view) throws ReflectiveOperationException {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getParent() instanceof RecyclerView) {
					RecyclerView list = (RecyclerView) v.getParent();
					for (int i = 0; i < list.getItemDecorationCount(); i++) {
						if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
							Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
							callbackField.setAccessible(true);
							ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(list.getItemDecorationAt(i));
							RecyclerView.ViewHolder row = list.getChildViewHolder(v);
							// the swipe directions sit in the second byte of the movement flags
							int directions = (callback.getMovementFlags(list, row) >> 8) & 0xff;
							if (directions != 0) {
								callback.onSwiped(row, Integer.lowestOneBit(directions));
								return;
							}
						}
					}
				}
			}
			throw new IllegalArgumentException("nothing to swipe at " + view);
		}

		/** Pulls the first shown SwipeRefreshLayout down: its spinner shows and its listener is told. */
		private void pull() throws ReflectiveOperationException {
			for (View view : views(top().get().getWindow().getDecorView(), true)) {
				if (view instanceof SwipeRefreshLayout && view.isEnabled()) {
					Field listenerField = SwipeRefreshLayout.class.getDeclaredField("mListener");
					listenerField.setAccessible(true);
					((SwipeRefreshLayout) view).setRefreshing(true);
					((SwipeRefreshLayout.OnRefreshListener) listenerField.get(view)).onRefresh();
					return;
				}
			}
			throw new IllegalArgumentException("nothing to pull");
		}

		/** Taps a link in the shown page: its web view's client may take the url, else the view loads it. */
		private void link(String url) {
			for (View view : views(top().get().getWindow().getDecorView(), true)) {
				if (view instanceof WebView) {
					WebViewClient client = shadowOf((WebView) view).getWebViewClient();
					if (client == null || !client.shouldOverrideUrlLoading((WebView) view, url)) {
						((WebView) view).loadUrl(url);
					}
					return;
				}
			}
			throw new IllegalArgumentException("no page shown");
		}

		/** The shown views under root, in drawing order; on screen only (pages of a pager beside it are left out). */
		private static List<View> views(View root, boolean onScreenOnly) {
			List<View> found = new ArrayList<>();
			if (root == null || !root.isShown()) {
				return found;
			}
			if (onScreenOnly) {
				int[] at = new int[2];
				root.getLocationOnScreen(at);
				int width = root.getResources().getDisplayMetrics().widthPixels;
				if (at[0] >= width || at[0] + Math.max(root.getWidth(), 1) <= 0 || otherPage(root)) {
					return found;
				}
			}
			found.add(root);
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					found.addAll(views(((ViewGroup) root).getChildAt(i), onScreenOnly));
				}
			}
			return found;
		}

		/** A page of a (support) ViewPager other than its current one, found through the pager's infoForChild. */
		private static boolean otherPage(View view) {
			try {
				Object pager = view.getParent();
				for (Class<?> type = pager.getClass(); type != null; type = type.getSuperclass()) {
					if (type.getName().equals("android.support.v4.view.ViewPager")) {
						Method infoForChild = type.getDeclaredMethod("infoForChild", View.class);
						infoForChild.setAccessible(true);
						Object info = infoForChild.invoke(pager, view);
						Field position = info.getClass().getDeclaredField("position");
						position.setAccessible(true);
						return position.getInt(info) != (Integer) type.getMethod("getCurrentItem").invoke(pager);
					}
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				// not a pager page
			}
			return false;
		}

		private static String idName(View view) {
			try {
				// ids without a package byte are generated ones, not resources
				return (view.getId() >>> 24) == 0 || view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				return null;
			}
		}

		private void print() {
			System.out.println("==== " + (top() == null ? "(no activity: the app has closed)" : top().get().getClass().getName()));
			if (top() != null) {
				printViews(top().get().getWindow().getDecorView());
			}
			for (Dialog dialog : dialogs()) {
				System.out.println("  ---- dialog");
				printViews(dialog.getWindow().getDecorView());
			}
			System.out.flush();
		}

		private static void printViews(View root) {
			for (View view : views(root, true)) {
				if (view instanceof EditText) {
					EditText field = (EditText) view;
					System.out.println("  {" + idName(view) + "} \"" + field.getText() + "\"" + (field.getHint() == null ? "" : " (hint: " + field.getHint() + ")"));
				} else if (view instanceof Checkable && view instanceof TextView) {
					System.out.println("  [" + (((Checkable) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
				} else if (view instanceof Button) {
					System.out.println("  [" + ((Button) view).getText() + "]");
				} else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
					System.out.println("  " + ((TextView) view).getText().toString().trim().replace("\n", " / "));
				} else if (view instanceof ImageView && view.hasOnClickListeners()) {
					System.out.println("  <" + idName(view) + ">");
				} else if (view instanceof WebView) {
					ShadowWebView shadow = shadowOf((WebView) view);
					String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : null;
					System.out.println("  (web: " + (shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl()
							: html == null ? "blank" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()) + ")");
				}
			}
		}
	}
}
