/*
 * Base for the app tests: before each test it starts a CloudServer, takes the running McldApp's
 * agent and stores the server's address as the agent's server setting, and it stops the server
 * after the test. Tests send requests through call, which gives the agent a main-looper handler
 * and runs that looper until a reply object arrives. ctx fills in the device and handler of a
 * request, and aims it at CAM.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Consumer;

import standin.CloudServer;

/** Runs the app against a fresh stand-in cloud server; the agent's server setting points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * Serials of the camera and the box that the tests address; ctx aims every request at CAM
	 * unless the test overwrites sn.
	 */
	static final String CAM = "1jfiegbqa0001";
	static final String BOX = "1jfiegbqb0001";

	protected CloudServer server;
	protected McldApp app;
	protected mcld_agent agent;

	@Before
	public void startStandIn() throws Exception {
		server = CloudServer.start();
		app = (McldApp) RuntimeEnvironment.getApplication();
		agent = app.mAgent;
		SharedPrefsUtils.setParam(app, "server", server.address());
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/** Hands a handler to request, then runs the main looper until the reply reaches it. */
	@SuppressWarnings("unchecked")
	protected <T> T call(Consumer<Handler> request) {
		// A one-slot array lets the handler, an inner class, pass the reply out, since captured
		// locals must be effectively final.
		final Object[] reply = new Object[1];
		request.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.obj;
			}
		});
		// A reply whose obj is null never counts as arrived, so such a call waits the full 20 s
		// and then fails at assertNotNull.
		idleUntil(() -> reply[0] != null);
		assertNotNull("no reply", reply[0]);
		return (T) reply[0];
	}

	/** Runs the main looper, a frame at a time, until done holds; 20 s at most. */
	protected static void idleUntil(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// idleFor advances the looper's clock by 16 ms and runs what is due; the 5 ms real
			// sleep gives work on other threads, such as the server's, time to post its reply.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Sets the request's device to CAM and its handler to h. */
	protected <T extends mcld_ctx> T ctx(T ctx, Handler h) {
		ctx.sn = CAM;
		ctx.handler = h;
		return ctx;
	}

	/**
	 * Built without ctx because sign-in names no device; srv carries the server address directly.
	 */
	protected mcld_ret_sign_in signIn(String user, String pass) {
		return call(h -> {
			mcld_ctx_sign_in ctx = new mcld_ctx_sign_in();
			ctx.user = user;
			ctx.passwd = pass;
			ctx.srv = server.address();
			ctx.handler = h;
			agent.sign_in(ctx);
		});
	}

	protected mcld_ret_devs_refresh refreshDevices() {
		return call(h -> {
			mcld_ctx_devs_refresh ctx = new mcld_ctx_devs_refresh();
			ctx.handler = h;
			agent.devs_refresh(ctx);
		});
	}
}
