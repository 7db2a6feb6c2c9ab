/*
 * Builds custom events that all carry the same per-process session id and hands each one to a
 * single background thread. Calls return at once, and reports go out one at a time in the order
 * they were submitted. Begin and end calls are paired through a map keyed by event id and
 * properties: begin stores the start time, and end removes it and reports the elapsed milliseconds
 * as the duration. Send failures are only logged.
 */
package com.tencent.xinge.core.analytics;

import android.content.Context;

import com.tencent.xinge.common.Constants;
import com.tencent.xinge.common.Logger;
import com.tencent.xinge.mta.event.CustomEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统计上报: 每个事件以JSON格式POST到MTA_REPORT_URL, 在调用者之外的线程发送
 */
public class Analytics {

	/**
	 * Seconds since the epoch when the class loads, cast to int; every event from this process
	 * carries it.
	 */
	private static final int sessionId = (int) (System.currentTimeMillis() / 1000);
	/**
	 * A single worker thread keeps the reports in submission order.
	 */
	private static final ExecutorService reporter = Executors.newSingleThreadExecutor();
	/**
	 * Concurrent because begin and end may run on different threads; a second begin with the same
	 * key overwrites the first start time.
	 */
	private static final Map<CustomEvent.Key, Long> beginTimes = new ConcurrentHashMap<CustomEvent.Key, Long>();

	private static CustomEvent newEvent(Context ctx, String eventId, Properties prop) {
		CustomEvent event = new CustomEvent(ctx, sessionId, eventId);
		event.setProperties(prop);
		return event;
	}

	public static void trackMtaCustomEvent(Context ctx, String eventId, Properties prop) {
		report(newEvent(ctx, eventId, prop));
	}

	public static void trackMtaCustomEvent(Context ctx, String eventId, Properties prop, String appKey) {
		CustomEvent event = newEvent(ctx, eventId, prop);
		event.setAppKey(appKey);
		report(event);
	}

	public static void trackMtaCustomBeginEvent(Context ctx, String eventId, Properties prop) {
		// The key's middle part is null here and in the end call, so begin and end pair by event
		// id and properties alone.
		beginTimes.put(new CustomEvent.Key(eventId, null, prop), System.currentTimeMillis());
	}

	/**
	 * Reports the event with the time since its begin; an end without a begin reports nothing.
	 */
	public static void trackMtaCustomEndEvent(Context ctx, String eventId, Properties prop) {
		// remove lets each begin serve only one end; a second end for the same key finds nothing
		// and logs a warning.
		Long begin = beginTimes.remove(new CustomEvent.Key(eventId, null, prop));
		if (begin == null) {
			Logger.w("no begin event for " + eventId);
			return;
		}
		CustomEvent event = newEvent(ctx, eventId, prop);
		// A begin at 1000 ms and an end at 3500 ms report a duration of 2500.
		event.setDuration(System.currentTimeMillis() - begin);
		report(event);
	}

	private static void report(final CustomEvent event) {
		reporter.execute(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] body = event.toJsonString().getBytes(Constants.defaultCharset);
					// Each event opens its own connection; the response code is only logged in
					// debug, and nothing is retried.
					HttpURLConnection conn = (HttpURLConnection) new URL(Constants.MTA_REPORT_URL).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json");
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();
					// Reading the response code completes the request and waits for the server's
					// status.
					int code = conn.getResponseCode();
					if (Logger.isDebugEnable()) {
						Logger.d("report " + event.getKey() + ": " + code);
					}
					conn.disconnect();
				} catch (Throwable e) {
					Logger.e(e);
				}
			}
		});
	}
}
