/*
 * Sends outgoing push data as HTTP POST requests through one shared, lazily created connection
 * object. Callers use write, which moves the work onto the connection's handler thread. There
 * doWrite posts each buffer in turn through sendHttpPost. The response body is read whole and
 * undone according to its Content-Encoding (gzip, RC4, or both in either order). A 200 status is
 * reported to an optional StatDispatchCallback. connect and enableWriting only call back to the
 * manager given at creation, and a configured HTTP proxy is set on the shared client for one
 * request at a time.
 */
package com.tencent.xinge.core.transport.http;

import android.content.Context;

import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.NetworkHelper;
import com.tencent.xinge.common.SecurityHelper;
import com.tencent.xinge.core.security.RC4;
import com.tencent.xinge.core.transport.PushConnection;
import com.tencent.xinge.core.transport.PushConnectionIOCallback;
import com.tencent.xinge.core.transport.PushConnectionManager;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpPushConnection extends PushConnection implements Runnable {
	private static final String ENCODING_GZIP = "gzip";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	/**
	 * Shared by every request; used on response bodies whose Content-Encoding names rc4.
	 */
	private static RC4 decryptRc4 = new RC4(
			"RC4_KEY_PLACEHOLDER");

	/**
	 * Set once by getInstance; isConnected reports only whether it exists.
	 */
	private static HttpPushConnection instance = null;

	DefaultHttpClient client = null;
	Context applicationContext = null;
	private PushConnectionIOCallback cb = null;

	private HttpPushConnection(Context ctx, PushConnectionManager cb) {

		try {
			if (Logger.isDebugEnable()) {
				Logger.d("init HttpPushConnection");
			}
			// Queues this object's run on the handler; run has an empty body.
			this.getHandler().post(this);
			this.applicationContext = ctx.getApplicationContext();
			this.cb = cb;
			BasicHttpParams params = new BasicHttpParams();
			// Both connect and socket read timeouts are 10000 ms.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			client = new DefaultHttpClient(params);
			client.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
				@Override
				public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
					long keepAlive = super.getKeepAliveDuration(response, context);

					// the server gave no keep-alive hint, so use 20 seconds
					if (keepAlive == -1) {
						keepAlive = 20000;
					}
					return keepAlive;
				}
			});

		} catch (Throwable ex) {
			Logger.e(ex);
		}

	}

	/**
	 * Posts the buffer's whole backing array, not just position to limit, so the buffer must be
	 * array-backed. onDispatchSuccess fires only on status 200 and onDispatchFailure only when
	 * something throws; other statuses are just logged.
	 */
	void sendHttpPost(ByteBuffer byteBuffer, StatDispatchCallback cb) {
		try {
			if (Logger.isDebugEnable()) {
				Logger.i("[" + "http://service.xg.qq.com:80" + "]Send request("+byteBuffer.array().length+"bytes):" + new String(byteBuffer.array(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		HttpPost post = new HttpPost("http://service.xg.qq.com:80");
		boolean needRemoveParam = false;

		try {
			post.addHeader(HEADER_ACCEPT_ENCODING, "gzip");
			post.setHeader("Connection", "Keep-Alive");

			post.removeHeaders("Cache-Control");
			// The proxy is looked up per request and set as the client's default route, then
			// cleared in finally so later requests without a proxy go direct.
			if (NetworkHelper.getHttpProxy(applicationContext) != null) {
				client.getParams().setParameter("http.route.default-proxy", NetworkHelper.getHttpProxy(applicationContext));

				post.addHeader("Accept", "*/*");
				post.addHeader("Content-Type", "json");

				needRemoveParam = true;
			}

			ByteArrayEntity entity = new ByteArrayEntity(byteBuffer.array());
			post.setEntity(entity);

			HttpResponse res = client.execute(post);

			HttpEntity httpEntity = res.getEntity();

			int returnStatusCode = res.getStatusLine().getStatusCode();

			long contentLength = httpEntity.getContentLength();
			Logger.i("recv response status code:" + returnStatusCode + ", content length:" + contentLength);

			// The body is consumed even when empty so the kept-alive connection can be reused. A
			// negative length (unknown, e.g. chunked) is drained in the last branch with no
			// callback.
			if (contentLength == 0) {
				EntityUtils.toString(httpEntity);

				if (returnStatusCode == HttpStatus.SC_OK) {
					if (cb != null) {
						cb.onDispatchSuccess();
					}
				} else {
					Logger.error("Server response error code:" + returnStatusCode);
				}
			}

			else if (contentLength > 0) {
				InputStream inputStream = httpEntity.getContent();
				DataInputStream dis = new DataInputStream(inputStream);
				// Sized from the declared length; readFully throws if the stream ends early, which
				// lands in the catch below as a failure.
				byte[] data = new byte[(int) httpEntity.getContentLength()];
				dis.readFully(data);

				Header contentEncoding = res.getFirstHeader(HEADER_CONTENT_ENCODING);
				if (contentEncoding != null) {
					// Matched as exact strings ignoring case: "gzip,rc4" decompresses then
					// decrypts, "rc4,gzip" the reverse, and any other value, e.g. "gzip, rc4" with
					// a space, leaves data as received.
					if (contentEncoding.getValue().equalsIgnoreCase("gzip,rc4")) {

						data = SecurityHelper.decodeGZipContent(data);
						data = decryptRc4.decrypt(data);

					} else if (contentEncoding.getValue().equalsIgnoreCase("rc4,gzip")) {
						data = decryptRc4.decrypt(data);
						data = SecurityHelper.decodeGZipContent(data);

					} else if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						data = SecurityHelper.decodeGZipContent(data);

					} else if (contentEncoding.getValue().equalsIgnoreCase("rc4")) {
						data = decryptRc4.decrypt(data);

					}

				}

				// The decoded body is used only for the error log; on 200 it is not passed on.
				if (returnStatusCode == HttpStatus.SC_OK) {
					if (cb != null) {
						cb.onDispatchSuccess();
					}
				} else {
					Logger.error("Server response error code:" + returnStatusCode + ", error:" + new String(data, "UTF-8"));
				}

				inputStream.close();
			} else {
				EntityUtils.toString(httpEntity);
			}

		} catch (Throwable e) {
			// Network, timeout and decoding errors all end up here.
			Logger.e(e);

			if (cb != null) {
				cb.onDispatchFailure();
			}
		} finally {
			if (needRemoveParam) {
				client.getParams().removeParameter("http.route.default-proxy");
			}
		}

	}

	/**
	 * Synchronized so concurrent first calls build one instance; ctx and cb in later calls are
	 * ignored.
	 */
	public static synchronized HttpPushConnection getInstance(Context ctx, PushConnectionManager cb) {
		if (instance == null) {
			instance = new HttpPushConnection(ctx, cb);
		}

		return instance;
	}

	@Override
	public void run() {

	}

	@Override
	public boolean isConnected() {
		return instance != null;
	}

	@Override
	public void write(final ByteBuffer[] contents) {

		// Either branch runs doWrite on the handler thread, so posts never overlap.
		if (this.isCurrentHandlerThread()) {
			doWrite(contents);
		} else {
			this.getHandler().post(new Runnable() {

				@Override
				public void run() {
					doWrite(contents);
				}
			});
		}
	}

	private void doWrite(ByteBuffer[] contents) {
		if (contents == null || contents.length < 1) {
			return;
		}
		try {
			for (ByteBuffer bb : contents) {
				// No callback, so outcomes are only logged; sendHttpPost catches its own errors,
				// so one failed buffer does not stop the rest.
				sendHttpPost(bb, null);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public void connect() {

		// Reports connected at once, without any network activity.
		this.cb.onConnected(this);

	}

	@Override
	public void enableWriting(boolean on) {
		// Whatever on is, the manager is told through onWrite that it may write.
		if (this.cb != null) {
			this.cb.onWrite(this);
		}

	}

}
