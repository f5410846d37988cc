package com.pelnonor.lianke.server;

import android.content.Context;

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

	private final Map<Context, List<WeakReference<Future<?>>>> pendingRequests;

	public static RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	private RequestManager() {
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

		Future<?> request = executor.submit(new ApiTask(url, params,
				method, responseHandler));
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
}
