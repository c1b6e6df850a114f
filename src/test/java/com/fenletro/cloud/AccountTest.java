package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class AccountTest extends StandInTest {
	@Test
	public void signInThroughGatewayLookup() {
		// An empty server makes the agent look the server up through the gateway list; both lists
		// end in a comma, the form the settings use.
		SharedPrefsUtils.setParam(app, "server", "");
		SharedPrefsUtils.setParam(app, "new_mipcgw_server_url", server.address() + ",");
		SharedPrefsUtils.setParam(app, "new_mipcgw_server_to", "cmipcgw,");
		mcld_ret_sign_in ret = call(h -> {
			mcld_ctx_sign_in ctx = new mcld_ctx_sign_in();
			ctx.user = "admin";
			ctx.passwd = "admin";
			ctx.handler = h;
			agent.sign_in(ctx);
		});
		assertNull(ret.result);
		assertEquals(server.address(), SharedPrefsUtils.getParam(app, "server"));
		assertEquals(1, agent.mMcldCallSendMsg.mSpv);
	}

	@Test
	public void lookupPingReportsASiteThatAnswersWithAnError() throws Exception {
		// Port 0 lets the system pick a free port. The site answers every path with 404 and no
		// body, since length -1 sends no content.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		site.start();
		mcld_ctx_send_msg lookup = new mcld_ctx_send_msg();
		lookup.refer = agent;
		lookup.handler = new Handler(Looper.getMainLooper());
		McldCallGetServer getServer = new McldCallGetServer(lookup);
		// The ping reports the HTTP status as text when a site answers with an error.
		String pinged = call(h -> getServer.pingWebSite("http://" + site.getAddress().getHostString() + ":"
				+ site.getAddress().getPort() + "/", h, 1));
		site.stop(0);
		assertEquals("404", pinged);
	}

	@Test
	public void signInChecksUserAndPassword() {
		assertNull(signIn("admin", "admin").result);
		assertEquals("admin", SharedPrefsUtils.getParam(app, "user"));
		assertEquals(mcld_agent.err_pass_invalid, signIn("admin", "wrong1").result);
		assertEquals(mcld_agent.err_user_unknown, signIn("nobody1", "admin").result);
		// An empty password ends with ERR_INVALID_PASS, a different code from the err_pass_invalid
		// the server returns for a wrong password.
		assertEquals(mcld_ret_sign_in.ERR_INVALID_PASS, signIn("admin", "").result);
	}

	@Test
	public void cancelWithNothingInFlightLeavesTheAgentWorking() {
		agent.mMcldCallSendMsg.cancelRequest();
		assertNull(signIn("admin", "admin").result);
	}

	@Test
	public void signOutEndsTheSession() {
		signIn("admin", "admin");
		assertNull(signOut().result);
		// the session is gone: the next request signs in again with the saved user
		SharedPrefsUtils.setParam(app, "pass", "wrong1");
		// With a wrong saved password the new sign-in fails, and the request reports
		// err_nid_invalid rather than the password error.
		assertEquals(mcld_agent.err_nid_invalid, refreshDevices().result);
	}

	@Test
	public void createdAccountSignsIn() {
		assertNull(create("newuser1", "secret1").result);
		// A second create of the same user fails with err_user_existed and leaves the first
		// account usable.
		assertEquals(mcld_agent.err_user_existed, create("newuser1", "secret1").result);
		assertNull(signIn("newuser1", "secret1").result);
	}

	@Test
	public void activateChecksTheAccount() {
		assertNull(activate("lucy01", "lucy2026").result);
		// The wrong password comes back as the literal code text.
		assertEquals("err.sign_in.pass.invalid", activate("lucy01", "lucy2027").result);
	}

	@Test
	public void recoveryKnowsTheUser() {
		assertNull(recover("lucy01").result);
		assertEquals(mcld_agent.err_user_unknown, recover("nobody1").result);
	}

	@Test
	public void passwordSetNeedsTheOldOne() {
		signIn("lucy01", "lucy2026");
		assertEquals(mcld_agent.err_pass_invalid, setPassword("wrong1", "lucy2027").result);
		assertNull(setPassword("lucy2026", "lucy2027").result);
		assertNull(signIn("lucy01", "lucy2027").result);
		assertEquals(mcld_agent.err_pass_invalid, signIn("lucy01", "lucy2026").result);
	}

	@Test
	public void passwordChangeOnAnEndedSessionSignsInAgain() {
		signIn("lucy01", "lucy2026");
		assertNull(signOut().result);
		// the first change signs the agent in again; its resend still carries the ended session's key
		setPassword("lucy2026", "lucy2027");
		assertNull(setPassword("lucy2026", "lucy2027").result);
	}

	@Test
	public void passwordResetNamesItsUser() {
		// A reset names the user and old password itself and works without signing in first.
		mcld_ret_account_passwd_reset ret = call(h -> {
			mcld_ctx_account_passwd_reset ctx = new mcld_ctx_account_passwd_reset();
			ctx.user = "lucy01";
			ctx.old_passwd = "lucy2026";
			ctx.new_passwd = "lucy2028";
			ctx.handler = h;
			agent.account_passwd_reset(ctx);
		});
		assertNull(ret.result);
		assertNull(signIn("lucy01", "lucy2028").result);
	}

	@Test
	public void staleSessionSignsInAgainAndResends() {
		// no session yet: the agent signs in with the saved user (admin by default) and resends
		mcld_ret_devs_refresh ret = refreshDevices();
		assertNull(ret.result);
		assertEquals(2, agent.mDevs.get_dev_counts());
		assertEquals(server.address(), SharedPrefsUtils.getParam(app, "server"));
		// the queue made after the re-login is subscribed
		assertEquals(true, ((String) SharedPrefsUtils.getParam(app, "qid")).length() > 0);
	}

	private mcld_ret_account_create create(String user, String pass) {
		return call(h -> {
			mcld_ctx_account_create ctx = new mcld_ctx_account_create();
			ctx.user = user;
			ctx.passwd = pass;
			ctx.handler = h;
			agent.account_create(ctx);
		});
	}

	private mcld_ret_account_active activate(String user, String pass) {
		return call(h -> {
			mcld_ctx_account_active ctx = new mcld_ctx_account_active();
			ctx.user = user;
			ctx.passwd = pass;
			ctx.handler = h;
			agent.account_active(ctx);
		});
	}

	private mcld_ret_account_recovery recover(String user) {
		return call(h -> {
			mcld_ctx_account_recovery ctx = new mcld_ctx_account_recovery();
			ctx.user = user;
			ctx.now_lang = "en";
			ctx.handler = h;
			agent.account_recovery(ctx);
		});
	}

	private mcld_ret_sign_out signOut() {
		return call(h -> {
			mcld_ctx_sign_out ctx = new mcld_ctx_sign_out();
			ctx.handler = h;
			agent.sign_out(ctx);
		});
	}

	private mcld_ret_account_passwd_set setPassword(String oldPass, String newPass) {
		return call(h -> {
			mcld_ctx_account_passwd_set ctx = new mcld_ctx_account_passwd_set();
			ctx.old_passwd = oldPass;
			ctx.new_passwd = newPass;
			ctx.handler = h;
			agent.account_passwd_set(ctx);
		});
	}
}
