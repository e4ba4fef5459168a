/*
 * Process-wide singleton that starts the SDK and queues callers until it is ready. init() checks
 * its input, starts a HandlerThread and posts messages that handlerCallback steps through in turn:
 * build the config repository and modules, fetch remote config, attach then start each module,
 * publish the debug flag, then mark ready. Success or failure ends in cleanup(), which posts to
 * the main thread to notify and clear every queued ActionCallback and stop the thread. whenReady
 * and the load methods run their work at once when ready and otherwise queue it through init.
 */
package com.galdenix.android.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galdenix.android.ActionCallback;
import com.galdenix.android.DataActionCallback;
import com.galdenix.android.TDLog;
import com.galdenix.android.GaldeNix;
import com.galdenix.android.GaldeNixException;
import com.galdenix.android.creative.CreativeRequest;
import com.galdenix.android.creative.CreativeView;
import com.galdenix.android.internal.config.ConfigController;
import com.galdenix.android.internal.config.ConfigRepository;
import com.galdenix.android.internal.config.RemoteConfig;
import com.galdenix.android.internal.data.model.PlacementResponse;
import com.galdenix.android.push.PushManager;
import com.galdenix.android.service.SettingsProvider;
import com.galdenix.android.statistic.ErrorReporter;
import com.galdenix.android.util.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaldeNixController {
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile GaldeNixController instance;
	private final List<Module> modules = new ArrayList<>();
	/**
	 * Callbacks waiting on the current start; a HashSet keeps one entry per callback object, so
	 * adding the same one twice notifies it once.
	 */
	private final Set<ActionCallback> callbacks = new HashSet<>();
	private final static int EVENT_STATE_INITIALIZE = 0;
	private final static int EVENT_STATE_START = 1;
	private final static int EVENT_STATE_SUCC = 2;
	/**
	 * State values and message codes share these constants: 2 means success when stored in state
	 * and attach-modules when sent as a message; the switch has no success case, so message 2
	 * always attaches.
	 */
	private final static int EVENT_ATTACH_MODULES = 2;
	private final static int EVENT_START_MODULES = 3;
	private final static int EVENT_STATE_READY = 4;
	private final static int EVENT_STATE_FAILED = -1;
	/**
	 * Holds 0 before the first start, 1 while a start runs, 2 once ready and -1 after a failure;
	 * volatile because callers on any thread read what the handler thread writes.
	 */
	private volatile int state = 0;
	private Context context;
	private String appKey;
	private Handler controllerHandler;
	private Handler mainHandler;
	private Exception error;
	private CreativeDisplay creativeDisplay;
	ConfigRepository configRepository;
	private HandlerThread controllerThread;
	private Handler.Callback handlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			TDLog.d("state:" + msg.what);
			switch (msg.what) {
				case EVENT_STATE_FAILED:
					setError((Exception) msg.obj);
					return true;
				case EVENT_STATE_INITIALIZE:
					initSdk();
					return true;
				case EVENT_STATE_START:
					// break falls through to return false, so the Handler's own handleMessage then
					// runs, which is not overridden here.
					notifyDebugState();
					break;
				case EVENT_ATTACH_MODULES:
					attachModules();
					return true;
				case EVENT_START_MODULES:
					startModules();
					return true;
				case EVENT_STATE_READY:
					markReady();
					return true;
				default:
					TDLog.e("UNKNOWN MSG :" + msg.what);
					break;
			}
			return false;
		}
	};

	private GaldeNixController() {
	}

	public static GaldeNixController getInstance() {
		if (instance == null) {
			synchronized (GaldeNixController.class) {
				if (instance == null) {
					instance = new GaldeNixController();
				}
			}
		}
		return instance;
	}

	private void sendEmptyMessage(int what) {
		sendMessage(what, null);
	}

	private void sendMessage(int what, @Nullable Exception obj) {
		Message msg = getThreadHandler().obtainMessage(what);
		if (obj != null) {
			msg.obj = obj;
		}
		getThreadHandler().sendMessage(msg);
	}

	private void initSdk() {
		configRepository = new ConfigRepository(context, appKey);
		creativeDisplay = new CreativeDisplay(configRepository);
		ConfigController.init(context, configRepository);
		// Modules are attached and started in this order, crash reporting first and push last;
		// cleanup clears the list, so a restart after a failure does not add them twice.
		modules.add(new CrashReporter(appKey));
		modules.add(new StatisticsModule(appKey));
		modules.add(new AlchemyInitializer(appKey));
		// Modules are attached only after the remote config arrives, and the push and statistics
		// modules read that config in start(); a fetch failure ends the whole start as FAILED.
		ConfigController.getInstance().fetchConfig(false, new DataActionCallback<RemoteConfig>() {

			@Override
			public void onSucceed(RemoteConfig remoteConfig) {
				sendEmptyMessage(EVENT_ATTACH_MODULES);
			}

			@Override
			public void onFailed(Exception e) {
				sendMessage(EVENT_STATE_FAILED, e);
			}
		});
	}

	private void attachModules() {
		// A module that throws is logged and skipped, so the others and the sequence go on.
		for (Module module : modules) {
			try {
				module.attachContext(context);
			} catch (Exception e) {
				TDLog.e(e.toString());
			}
		}
		sendEmptyMessage(EVENT_START_MODULES);
	}

	private void startModules() {
		for (Module module : modules) {
			try {
				module.start();
			} catch (Exception e) {
				TDLog.e(e.toString());
			}
		}
		sendEmptyMessage(EVENT_STATE_START);
	}

	private void notifyDebugState() {
		Uri uri = SettingsProvider.getDebugUri(context);
		ContentValues values = new ContentValues();
		values.put("key_is_debug_enabled", GaldeNix.isDebugEnabled());
		// Writes the current debug flag through SettingsProvider's content URI, then calls
		// refreshAsync(true) and moves on to the ready step without waiting on any callback.
		context.getContentResolver().update(uri, values, null, null);
		ConfigController.getInstance().refreshAsync(true);
		sendEmptyMessage(EVENT_STATE_READY);
	}

	private void setError(Exception error) {
		this.state = EVENT_STATE_FAILED;
		this.error = error;
		cleanup();
	}

	private void markReady() {
		this.state = EVENT_STATE_SUCC;
		this.error = null;
		cleanup();
	}

	private void cleanup() {
		// Runs on whichever thread handled the last step. Dropping controllerHandler makes
		// getThreadHandler build a fresh handler for a later start; the thread itself is stopped
		// only inside the main-thread runnable, after callbacks are told.
		this.modules.clear();
		this.controllerHandler = null;
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				notifyCallbacks(error);
				mainHandler = null;
				if (controllerThread != null) {
					// quitSafely, available from API 18, lets messages already due be handled
					// first; older releases use quit, which drops pending ones.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						controllerThread.quitSafely();
					} else {
						controllerThread.quit();
					}
					// A quitting thread drops new messages: later ones go to the main handler.
					controllerThread = null;
				}
			}
		});
	}

	@MainThread
	private synchronized void notifyCallbacks(Exception e) {
		for (ActionCallback listener : this.callbacks) {
			if (e == null) {
				listener.onSucceed();
			} else {
				listener.onFailed(e);
			}
		}
		this.callbacks.clear();
	}

	private Handler getThreadHandler() {
		if (controllerThread == null || !controllerThread.isAlive()) {
			// controller thread is not running, fall back to the main thread
			return getMainHandler();
		}
		if (controllerHandler == null) {
			controllerHandler = new Handler(controllerThread.getLooper(), handlerCallback);
		}
		return controllerHandler;
	}


	private Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper(), handlerCallback);
		}

		return mainHandler;
	}

	/**
	 * Saves the current url through the content provider.
	 */
	private void saveUrl(Context context, String url) {
		try {
			boolean openWithSystemBrowser = ConfigController.getInstance().isOpenWithSystemBrowser();
			Uri uri = SettingsProvider.getUrlUri(context);
			ContentValues values = new ContentValues();
			values.put("key_url", url);
			values.put("key_is_debug_enabled", GaldeNix.isDebugEnabled());
			values.put("key_is_open_url_with_browser", openWithSystemBrowser);
			context.getContentResolver().update(uri, values, null, null);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	public boolean isReady() {
		return this.state == EVENT_STATE_SUCC;
	}

	public void init(Context context, String key, ActionCallback callback) {
		// The callback is queued before the state checks; each branch below either leads to
		// cleanup, which notifies it, or leaves it for the start already running.
		if (callback != null) {
			this.callbacks.add(callback);
		}
		if (state == EVENT_STATE_SUCC) {
			// Once cleanup has stopped the thread this message goes to the main handler, and
			// markReady runs cleanup again to notify the new callback.
			sendEmptyMessage(EVENT_STATE_READY);
			return;
		}
		if (state == EVENT_STATE_START) {
			return;
		}
		try {
			Validate.notNull(context, "applicationContext");
			Validate.notEmpty(key, "applicationKey");
		} catch (Exception e) {
			sendMessage(EVENT_STATE_FAILED, e);
			return;
		}
		final String currentProcessName = ContextUtils.getProcessName(context);
		// The SDK does not start in the tdWeb or notification processes; queued callbacks fail.
		if (currentProcessName.endsWith("tdWeb") || "com.galdenix.notification".equals(currentProcessName)) {
			sendMessage(EVENT_STATE_FAILED, new GaldeNixException(new Throwable("not started in " + currentProcessName)));
			return;
		}
		PushManager.getInstance().init(context);
		this.state = EVENT_STATE_START;
		this.context = context;
		this.appKey = key;
		// The thread is started before the first message is sent, so getThreadHandler finds it
		// alive and posts there rather than to the main thread.
		this.controllerThread = new ControllerThread(String.format("GaldeNixController[%s]", hashCode()));
		controllerThread.start();
		sendEmptyMessage(EVENT_STATE_INITIALIZE);
	}

	public void loadCreative(final CreativeRequest creativeRequest, @NonNull final DataActionCallback<PlacementResponse> callback) {
		Validate.notNull(callback, "DataActionCallback");
		if (creativeRequest == null || TextUtils.isEmpty(creativeRequest.pid())) {
			callback.onFailed(new GaldeNixException(new Throwable("placementId is empty!")));
			return;
		}
		whenReady(new ActionCallback() {
			@Override
			public void onSucceed() {
				// Requests with tags ask for several offers for the placement; with tags null only
				// the placement is fetched, e.g. pid set and tags null takes the second branch.
				if (!TextUtils.isEmpty(creativeRequest.pid()) && creativeRequest.tags() != null) {
					configRepository.fetchMultiOffer(creativeRequest.pid(), Arrays.asList(creativeRequest.tags()), new DataActionCallback<PlacementResponse>() {
						@Override
						public void onSucceed(PlacementResponse response) {
							callback.onSucceed(response);
						}

						@Override
						public void onFailed(Exception e) {
							callback.onFailed(e);
						}
					});
				} else if (!TextUtils.isEmpty(creativeRequest.pid())) {
					configRepository.fetchPlacement(creativeRequest.pid(), new DataActionCallback<PlacementResponse>() {
						@Override
						public void onSucceed(PlacementResponse response) {
							callback.onSucceed(response);
						}

						@Override
						public void onFailed(Exception e) {
							callback.onFailed(e);
						}
					});
				}
			}

			@Override
			public void onFailed(Exception e) {
				callback.onFailed(e);
			}
		});
	}

	/**
	 * execute actionCallback when SDK ready.
	 *
	 * @param callback
	 */
	public void whenReady(@NonNull ActionCallback callback) {
		if (callback == null) {
			return;
		}
		// When ready the callback runs at once on the calling thread; otherwise init queues it and
		// it later runs from cleanup's main-thread runnable.
		if (this.isReady()) {
			callback.onSucceed();
		} else {
			// Reuses the context and key from the last init call; before any init both are null,
			// and the context check then sends the failure to the callback.
			this.init(context, appKey, callback);
		}

	}

	public void updateUrl(Context context, String url) {
		saveUrl(context, url);
	}

	public void loadCreativeWithResponse(final Context context, final PlacementResponse response, @NonNull final DataActionCallback<CreativeView> callback) {
		whenReady(new ActionCallback() {
			@Override
			public void onSucceed() {
				creativeDisplay.loadCreative(context, response, callback);
			}

			@Override
			public void onFailed(Exception e) {
				callback.onFailed(e);
			}
		});
	}

	@Deprecated
	public void loadCreativeWithType(final String type, final Context context, @NonNull final DataActionCallback<CreativeView> callback) {
		whenReady(new ActionCallback() {
			@Override
			public void onSucceed() {
				creativeDisplay.loadCreativeByType(type, context, callback);
			}

			@Override
			public void onFailed(Exception e) {
				callback.onFailed(e);
			}
		});
	}

	public void onResume(Context context) {
		if (context == null) {
			return;
		}
		// Before the SDK is ready nothing happens; afterwards a forced refresh starts only if the
		// stored config has expired.
		if (!this.isReady() || configRepository == null) {
			return;
		}
		if (configRepository.isConfigExpired()) {
			ConfigController.getInstance().refreshAsync(true);
		}
	}

	private class ControllerThread extends HandlerThread {

		public ControllerThread(String name) {
			super(name);
		}

		/**
		 * Exceptions escaping the looper are logged and reported instead of going uncaught, and
		 * end the start as FAILED. The thread then ends, and later messages fall back to the main
		 * handler.
		 */
		public void run() {
			try {
				super.run();
			} catch (Exception e) {
				e.printStackTrace();
				TDLog.e(e.toString());
				ErrorReporter.report(e);
				setError(e);
			}
		}
	}
}
