/*
 * Stand-in for the Android device that hosts the app, on Robolectric: it starts the stand-in
 * server once per JVM and points the app's server settings at it, launches activities, runs the
 * services and activities the app itself starts, hands activity results back to the caller and
 * waits for the app's background work. A screen the app opens stops the one below it, which
 * starts again when it is back on top. The device's own apps (gallery, camera, crop, browser)
 * are not here: an intent to one of them waits until reply() answers it. The package manager
 * lists a crop app, as a device with a camera app has.
 */
package com.selveria.lt.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selveria.lt.server.StubServer;
import com.selveria.lt.service.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public class AppHost {

	private static String s_base;

	private final Application m_app;
	private final List<Screen> m_stack = new ArrayList<Screen>();
	private final List<Screen> m_outside = new ArrayList<Screen>();

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		IntentForResult request;
		boolean stopped;
	}

	/**
	 * Starts the stand-in server once per JVM and points the app's settings at it; the settings
	 * must be set before Constants is first read.
	 */
	public static synchronized String startServer() {
		if (s_base == null) {
			try {
				StubServer.start(Integer.getInteger("server.port", 0));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			s_base = StubServer.baseUrl();
			System.setProperty("selveria.api", s_base + "api/");
			System.setProperty("selveria.pic", s_base + "pic/");
			System.setProperty("weibo.api", s_base + "weibo/2/");
			System.setProperty("google.staticmap", s_base + "staticmap");
		}
		return s_base;
	}

	public AppHost() {
		startServer();
		m_app = RuntimeEnvironment.getApplication();
		// Every bind hands out this one LocationService, which is made here and never destroyed.
		// On Android, a service that is only bound is destroyed when its last client unbinds.
		Service location = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(m_app).setComponentNameAndServiceForBindService(
				new ComponentName(m_app, LocationService.class), location.onBind(null));
		ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
		shadowOf(m_app.getPackageManager()).addActivityIfNotPresent(crop);
		try {
			shadowOf(m_app.getPackageManager()).addIntentFilterForActivity(crop,
					new IntentFilter("com.android.camera.action.CROP", "image/*"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// a bound service is handed over within bindService, so, as on Android, it never reaches a
		// screen that has unbound already (one restarted and closed in the same pass)
		shadowOf(m_app).setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	/** Starts the manifest's launcher activity as the device's home screen does. */
	public Activity launch() {
		Intent intent = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
		return launch(intent);
	}

	public Activity launch(Intent intent) {
		open(intent, null, null);
		settle();
		return top();
	}

	/** The activity the user sees now. */
	public Activity top() {
		return m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1).controller.get();
	}

	/** Answers the last intent that went to an app outside this one (gallery, camera, crop). */
	public Intent reply(int resultCode, Intent data) {
		Screen outside = m_outside.remove(m_outside.size() - 1);
		shadowOf(outside.caller).receiveResult(outside.request.intent, resultCode, data);
		settle();
		return outside.request.intent;
	}

	/** The user taps the view with this id on the activity the user sees. */
	public void click(int id) {
		top().findViewById(id).performClick();
		settle();
	}

	/** The user types text into the text box with this id, replacing what it held. */
	public void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** Presses the back key on the activity the user sees. */
	public void back() {
		top().onBackPressed();
		settle();
	}

	/**
	 * Runs what the app has started until nothing is left: started services, started
	 * activities, finished activities, and the background threads of loaders and tasks.
	 */
	public void settle() {
		int quiet = 0;
		while (quiet < 12) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent service;
			while ((service = shadowOf(m_app).getNextStartedService()) != null) {
				runService(service);
				busy = true;
			}
			Activity caller = top();
			IntentForResult started;
			while (caller != null && (started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
				shadowOf(m_app).getNextStartedActivity();
				open(started.intent, caller, started);
				busy = true;
			}
			busy |= closeFinished();
			if (busy) {
				quiet = 0;
				continue;
			}
			// a loader's query or a task still runs in the background
			quiet = working(AsyncTask.THREAD_POOL_EXECUTOR) || working(loaderPool()) ? 0 : quiet + 1;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The pool the support library's loaders query on, in the background. */
	private static Executor loaderPool() {
		try {
			Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			pool.setAccessible(true);
			return (Executor) pool.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a pool still runs or holds a task. */
	private static boolean working(Executor executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				// handleIntent runs onHandleIntent on the calling thread, where Android's
				// IntentService uses a worker thread.
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
						.create().handleIntent().destroy();
			} else {
				// Each start builds a new service with startId 0. On Android, a running service
				// takes later starts itself, each with a new startId.
				Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 0);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Activity caller, IntentForResult request) {
		Screen screen = new Screen();
		screen.caller = caller;
		screen.request = request;
		// An intent with no component always counts as leaving the app, even one that an activity
		// of this app would match. Android would open that activity.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(m_app.getPackageName())) {
			m_outside.add(screen);
			return;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Screen below = m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1);
			if (below != null) {
				below.controller.pause();
			}
			screen.controller = Robolectric.buildActivity(cls, intent);
			m_stack.add(screen);
			screen.controller.setup();
			// a full-screen activity stops the one it covers, as Android does
			if (below != null && !below.controller.get().isFinishing()) {
				below.controller.stop();
				below.stopped = true;
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean closeFinished() {
		boolean closed = false;
		for (int i = m_stack.size() - 1; i >= 0; i--) {
			Screen screen = m_stack.get(i);
			Activity activity = screen.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			boolean onTop = i == m_stack.size() - 1;
			m_stack.remove(i);
			if (!screen.stopped) {
				screen.controller.pause();
			}
			Screen below = onTop && !m_stack.isEmpty() ? m_stack.get(m_stack.size() - 1) : null;
			if (below != null && below.stopped) {
				below.controller.restart();
				below.stopped = false;
			}
			if (screen.caller != null && screen.request != null && screen.request.requestCode >= 0
					&& !screen.caller.isFinishing()) {
				shadowOf(screen.caller).receiveResult(screen.request.intent,
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			if (below != null) {
				below.controller.resume();
			}
			if (!screen.stopped) {
				screen.controller.stop();
			}
			screen.controller.destroy();
			closed = true;
		}
		return closed;
	}

	/** The activity the user sees and its shown texts, one line. */
	public String describe() {
		Activity activity = top();
		if (activity == null) {
			return "(no activity)";
		}
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
		collectTexts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectTexts(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence shown = ((TextView) view).getText();
			if (shown != null && shown.length() > 0) {
				text.append(" | ").append(shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), text);
			}
		}
	}
}
