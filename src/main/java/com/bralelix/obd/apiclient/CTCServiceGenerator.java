/*
 * Builds a Retrofit client on BASE_URL with Gson conversion and returns an implementation of the
 * given service interface. Each call makes a new Retrofit and Handler, so callers keep the
 * returned service.
 */
package com.bralelix.obd.apiclient;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services on the backend, with JSON bodies read by Gson. Callbacks run on the main
 * thread, where the screens that call them update their views.
 */
public class CTCServiceGenerator {

	private static final String BASE_URL = "https://service.example/";

	public static <S> S createService(Class<S> serviceClass) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				// set here, as Retrofit picks the main thread by itself only on a Dalvik VM
				.callbackExecutor(new Executor() {
					@Override
					public void execute(Runnable command) {
						// Posting to the main looper makes every response and failure callback run
						// on the UI thread.
						mainHandler.post(command);
					}
				})
				.build();
		return retrofit.create(serviceClass);
	}
}
