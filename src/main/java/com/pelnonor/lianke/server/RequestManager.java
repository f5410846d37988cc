/*
 * Queues API calls on a shared thread pool. Callers name an API constant, and requestWithContext
 * looks up its URL and method in APIConfig. submit then wraps the callback so that results reach
 * the main thread and hands an ApiTask to the executor. When a context is given, the returned
 * future is recorded under that context.
 */
package com.pelnonor.lianke.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class RequestManager {

	private ThreadPoolExecutor executor;

	public static RequestManager instance = null;

	/**
	 * Contexts are held as weak keys, so a context's list disappears once the context is
	 * collected. The futures are held weakly as well, so the lists do not keep finished tasks
	 * alive.
	 */
	private final Map<Context, List<WeakReference<Future<?>>>> pendingRequests;

	public static RequestManager getInstance() {
		// Creates the single instance on first use; later calls return the same one.
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	private RequestManager() {
		// The cached pool starts a new thread whenever none is idle, so concurrent requests do not
		// queue behind each other.
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		pendingRequests = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();
	}

	public void request(final APIConfig.API api, RequestParams params,
			ResponseCallback responseHandler) {
		requestWithContext(api, params, responseHandler, null);
	}

	public void requestWithContext(APIConfig.API api, RequestParams params,
			ResponseCallback responseHandler, Context context) {
		submit(APIConfig.getUrl(api), APIConfig.getMethod(api), params,
				responseHandler, context);
	}

	public void submit(String url, String method, RequestParams params,
			ResponseCallback responseHandler, Context context) {

		// The wrapper forwards only onFailure and onSuccess. onStart and onFinish from ApiTask run
		// the wrapper's inherited versions on the pool thread and never reach responseHandler.
		Future<?> request = executor.submit(new ApiTask(url, params,
				method, new MainThreadCallback(responseHandler)));
		if (context != null) {
			List<WeakReference<Future<?>>> requestList = pendingRequests
					.get(context);
			if (requestList == null) {
				requestList = new LinkedList<WeakReference<Future<?>>>();
				pendingRequests.put(context, requestList);
			}
			requestList.add(new WeakReference<Future<?>>(request));
		}
	}

	/**
	 * ApiTask runs on a pool thread; this re-posts its results to the main thread, where the
	 * callbacks touch views.
	 */
	private static class MainThreadCallback extends ResponseCallback {

		private final ResponseCallback callback;
		/**
		 * Bound to the main looper whichever thread creates the wrapper, so every post runs on the
		 * UI thread.
		 */
		private final Handler main = new Handler(Looper.getMainLooper());

		MainThreadCallback(ResponseCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onFailure(final int status) {
			main.post(new Runnable() {
				@Override
				public void run() { callback.onFailure(status); }
			});
		}

		@Override
		public void onSuccess(final int statusCode, final String content,
				final RequestParams params) {
			main.post(new Runnable() {
				@Override
				public void run() { callback.onSuccess(statusCode, content, params); }
			});
		}
	}
}
