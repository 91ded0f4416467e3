/*
 * Crash reporter kept as a lazily created singleton and used as an uncaught exception handler. A
 * crash's stack trace goes to a(int, String, String), which starts a worker thread and polls until
 * flag e turns true; control then passes to the registered TestinUncaughtExceptionHandler or else
 * to the default handler captured at construction. The private a(crashinfo) posts the report plus
 * any cached offline report to "/cpi/crash", hands it to e.a.a(d, crashinfo) when sending is
 * skipped or fails, and sets e.
 */
package com.testin.agent.a;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;
import com.testin.agent.c.n;

import org.json.JSONArray;
import org.json.JSONObject;

public class d implements Thread.UncaughtExceptionHandler {

	/**
	 * Volatile so the polling loop in a(int, String, String) sees a write made on another thread.
	 */
	volatile boolean e = false;
	boolean f = false;
	Context d;
	private Thread.UncaughtExceptionHandler c;
	private static d b;
	public static TestinUncaughtExceptionHandler a;

	private d(Context context) {
		this.d = context;
		c = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Not synchronized; only the first call's context is kept and later contexts are ignored.
	 */
	public static d a(Context context) {

		if (b == null) {
			b = new d(context);
		}
		return b;
	}


	private void a(com.testin.agent.b.a crashinfo) {
		n mParams = new n();
		n mOfflineParams = null;
		com.testin.agent.b.c reportCache = new com.testin.agent.b.c(d);
		mOfflineParams = reportCache.b();
		// Sending is skipped, with e set, when e.c.a(d) is false, or when h.a.isReportOnlyWifi()
		// is true and e.g.i() is false.
		if (!com.testin.agent.e.c.a(d) || !(com.testin.agent.e.g.i() || !h.a.isReportOnlyWifi())) {
			com.testin.agent.e.a.a(d, crashinfo);
			e = true;
			return;
		}
		switch (Integer.valueOf(crashinfo.c())) {
		case 10:
			mParams.a("submit");
			mParams.b(com.testin.agent.e.a.a(crashinfo));
			break;
		case 11:
			mParams.a("exception");
			mParams.b(com.testin.agent.e.a.b(crashinfo));
			break;
		default:
			break;
		}
		JSONArray array = new JSONArray();
		array.put(mParams.a());

		if (null != mOfflineParams) {
			array.put(mOfflineParams.a());
		}
		String url;
		String response;
		try {
			com.testin.agent.e.g.a((Long) null);
			int timeout = com.testin.agent.e.d.f(d);
			url = com.testin.agent.e.c.a("/cpi/crash");
			response = k.a(url, array.toString(), "submore", timeout);
			if (TextUtils.isEmpty(response)) {
				com.testin.agent.e.a.a(d, crashinfo);
				return;
			}

			JSONObject o = new JSONObject(response);

			// Only "en" 0 counts as success; any other value hands the report to e.a.a(d,
			// crashinfo) and calls reportCache.b(-1) when offline data was sent.
			switch (o.getInt("en")) {
			case 0:
				if (null != mOfflineParams) {
					reportCache.a(-1);
				}
				break;
			default:
				com.testin.agent.e.a.a(d, crashinfo);
				if (null != mOfflineParams) {
					reportCache.b(-1);
				}
			}
		} catch (Exception e) {
			com.testin.agent.e.a.a(d, crashinfo);
			a(e);
		} finally {
			e = true;
		}
	}

	public static void a(Exception e) {
		try {
			if (!com.testin.agent.e.g.i()
					&& h.a.isReportOnlyWifi())
				return;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("et", com.testin.agent.e.g.a(e));
			String params = jsonObject.toString();
			if (com.testin.agent.e.c.a(h.b)) {
				k.a(
						com.testin.agent.e.c.a("/cpi/crash"),
						params, "sdkcatch",
						30000);
			}
		} catch (Exception ignored) {
		}
	}

	public void a(int en, String et, String sn) {
		if (d == null) {
			a(new Exception("mContext is null"));
			return;
		}
		com.testin.agent.e.g.a((Long) null);
		e synthread = new e(this, en, et, sn);
		synthread.start();
		// blocks until the report thread has finished
		while (!e) {
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
				a(ex);
			}
		}

	}

	public void b(int en, String et, String sn) {
		if (d == null || f == true) {
			return;
		}
		com.testin.agent.e.g.a((Long) null);
		f asythread = new f(this, en, et, sn);
		asythread.start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// If e is already true from an earlier report, the process is killed at once instead of
		// reporting again.
		if (e) {
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			String stackTraceStr = com.testin.agent.e.g.a(throwable);
			a(0, stackTraceStr, "");
		}

		if (null != a) {
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
				a(ex);
			}
			a.testinUncaughtException();
		} else if (c != null) {
			c.uncaughtException(thread, throwable);
		}
	}
}
