/*
 * Checks rules of the client that need no server. These cover error-code mapping, string and byte
 * parsing, key agreement and signing in MEncrypt, and protocol-based message conversion. They also
 * cover error texts, stored settings, the stale-reply filter of AgentHandler, request cancelling
 * on destroy, pull-to-refresh gating and crash reports. Each test builds what it needs under
 * Robolectric and checks one rule.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenletro.cloud.pull.library.PullToRefreshGridView;
import com.fenletro.util.MEncrypt;
import com.fenletro.util.MResource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void serverErrorSynonymsMapToTheAgentCodes() {
		// err_adjust folds several server spellings of one error into a single agent code and
		// passes unknown codes through unchanged.
		assertEquals(mcld_agent.err_sid_invalid, AgentUtils.err_adjust("Invalid SID"));
		assertEquals(mcld_agent.err_nid_invalid, AgentUtils.err_adjust("invalid nid"));
		assertEquals(mcld_agent.err_sess_invalid, AgentUtils.err_adjust("InvalidSession"));
		assertEquals(mcld_agent.err_pass_invalid, AgentUtils.err_adjust("Invalid pass"));
		assertEquals("ccms.other", AgentUtils.err_adjust("ccms.other"));
	}

	@Test
	public void gatewayListsAndRecordBytesAreRead() {
		// A trailing separator adds no empty element, and an empty string gives an empty array.
		assertArrayEquals(new String[] { "a:1", "b:2" }, AgentUtils.getSubStringArray("a:1,b:2,", ","));
		assertArrayEquals(new String[0], AgentUtils.getSubStringArray("", ","));
		byte[] bytes = { 0, 0, 1, 2, 0, 0, 0, 3 };
		// byte2int reads the first four bytes big-endian, so 0,0,1,2 gives 0x0102. byte2long reads
		// all eight big-endian, and bytesToInt reads the first four little-endian, giving
		// 0x02010000.
		assertEquals(0x0102, AgentUtils.byte2int(bytes));
		assertEquals(0x0000010200000003L, AgentUtils.byte2long(bytes));
		assertEquals(0x02010000, AgentUtils.bytesToInt(bytes));
	}

	@Test
	public void keyExchangeAgreesAndSignsNids() {
		MEncrypt client = new MEncrypt();
		MEncrypt server = new MEncrypt();
		// Both sides use the same PRIME and ROOT; each combines its own secret with the other's
		// public key, and both reach the same shared key.
		int a = client.dh_create(McldCallGetServer.PRIME, McldCallGetServer.ROOT);
		int b = server.dh_create(McldCallGetServer.PRIME, McldCallGetServer.ROOT);
		String key = client.dh_get_share_key(a, server.dh_get_public_key(b));
		assertEquals(key, server.dh_get_share_key(b, client.dh_get_public_key(a)));

		// The nid is 40 hex characters: 16 hold 0x1234, 8 hold 7, and the rest depend on the key,
		// so a different key gives a different nid.
		String nid = client.nid_encode(key, 0x1234L, 7);
		assertEquals(40, nid.length());
		assertTrue(nid.startsWith("000000000000123400000007"));
		assertNotEquals(nid, client.nid_encode(key + "1", 0x1234L, 7));
		// 16 md5 bytes give two DES blocks; a different key gives other bytes
		String pass = client.mdes_enc_hex(client.md5_ex_encrypt("admin".getBytes()), key.getBytes());
		assertEquals(32, pass.length());
		assertNotEquals(pass, client.mdes_enc_hex(client.md5_ex_encrypt("admin".getBytes()), "9".getBytes()));
	}

	@Test
	public void messagesConvertByTheProtocolDefinition() throws Exception {
		MEncrypt encrypt = new MEncrypt();
		// The table maps, per protocol version, a message type to its versioned name; version 0
		// and types not listed keep their names.
		encrypt.init("{'1':{ccm_play:'ccm_play_v1'}}");
		assertEquals("ccm_play_v1", encrypt.msg_convert_type("ccm_play", 1));
		assertEquals("ccm_play", encrypt.msg_convert_type("ccm_play", 0));
		assertEquals("ccm_talk", encrypt.msg_convert_type("ccm_talk", 1));
		// The parser accepts unquoted keys and single quotes, an escaped quote survives
		// conversion, and malformed input gives null instead of throwing.
		assertEquals("x'y", new JSONObject(encrypt.msg_convert_json("t", "{a:{b:'x\\'y'}}", 1))
				.getJSONObject("a").getString("b"));
		assertNull(encrypt.msg_convert_json("t", "{a:'", 1));
		long[] times = new long[2];
		// sdcDecode reads comma-separated times, hex with 0x or plain decimal, into the given
		// array, so 0x10 becomes 16.
		encrypt.sdcDecode("0x10, 20", times);
		assertArrayEquals(new long[] { 16, 20 }, times);
	}

	@Test
	public void errorTextsAndResourceDefaults() {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		// Agent error codes and err.* keys map to texts, and anything unknown falls back to
		// Unknown error.
		assertEquals("Wrong password", ErrorUtils.getError(app, mcld_agent.err_pass_invalid));
		assertEquals("The connection timed out", ErrorUtils.getError(app, "err.timeout"));
		assertEquals("Unknown error", ErrorUtils.getError(app, "ccms.other"));
		assertEquals("false", MResource.getStringValueByName(app, "mcs_enable_email", "false"));
		// A string resource that exists wins over the default passed in.
		assertEquals("Sign up", MResource.getStringValueByName(app, "mcs_sign_up", "none"));
	}

	@Test
	public void settingsKeepTheirTypesAndDefaults() {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		// Settings never saved come back as their defaults, and a long stays a long after saving.
		assertEquals(true, app.GetParam(McldApp.PARAM_KEY_FULL_SCREEN));
		assertEquals(3000, app.GetParam(McldApp.PARAM_KEY_BUFFER_TIME));
		app.SetParam(McldApp.PARAM_KEY_SIGN_DATE1, 42L);
		assertEquals(42L, app.GetParam(McldApp.PARAM_KEY_SIGN_DATE1));
		// Unparsable dates give 0, and two dates a day apart differ by 86400000 ms.
		assertEquals(0, Utils.dateToMs("not a date"));
		assertEquals(86400000L, Utils.dateToMs("1970/1/2 00:00:00")
				- Utils.dateToMs("1970/1/1 00:00:00"));
	}

	@Test
	public void agentHandlerDropsStaleReplies() {
		List<Long> handled = new ArrayList<Long>();
		AgentHandler handler = new AgentHandler() {
			@Override
			public void handleMsg(Message msg) {
				handled.add(((mcld_ret) msg.obj).ctx_id);
			}
		};
		McldActivity screen = Robolectric.setupActivity(McldActivityManage.class);
		// With the live screen's request id at 5, a reply tagged 4 is dropped, while 5 and 0 reach
		// handleMsg.
		screen.setRequestId(5);
		for (long id : new long[] { 4, 5, 0 }) {
			mcld_ret ret = new mcld_ret();
			ret.ctx_id = id;
			handler.obtainMessage(0, ret).sendToTarget();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(5L, 0L), handled);
	}

	@Test
	public void closingAScreenCancelsItsRequest() {
		ActivityController<McldActivityManage> controller = Robolectric.buildActivity(McldActivityManage.class)
				.setup();
		mcld_ctx_box_get request = new mcld_ctx_box_get();
		controller.get().setCurrentRequest(request);
		controller.pause().stop().destroy();
		// Destroying the screen marks its current request as cancelled.
		assertTrue(request.isCancelled);
	}

	@Test
	public void pullingTheGridRefreshesOnce() {
		// The activity is only built, not set up, and serves as the grid's context.
		McldActivityBoxInfo host = Robolectric.buildActivity(McldActivityBoxInfo.class).get();
		PullToRefreshGridView grid = new PullToRefreshGridView(host, null);
		int[] refreshes = new int[1];
		grid.setOnRefreshListener(() -> refreshes[0]++);
		// A 300 px pull starts a refresh, and pulling again before onRefreshComplete starts none.
		pull(grid, 300);
		pull(grid, 300);
		assertEquals(1, refreshes[0]);
		grid.onRefreshComplete();
		// After completion a 10 px pull is too short to refresh, while another 300 px pull does
		// refresh.
		pull(grid, 10);
		assertEquals(1, refreshes[0]);
		pull(grid, 300);
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void crashReportGoesToTheCrashFolder() {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		// The crash handler writes exactly one report, with a non-empty file name, into the Crash
		// folder under the FileUtils path.
		MCrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("x"));
		File crash = new File(FileUtils.getInstance(app).getPath(), "Crash");
		assertEquals(1, crash.list().length);
		assertFalse(crash.list()[0].isEmpty());
	}

	/**
	 * Sends a down, a move of distance pixels straight down and an up, all stamped with the same
	 * time, as one drag.
	 */
	private static void pull(PullToRefreshGridView grid, float distance) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0);
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + distance, 0);
		grid.dispatchTouchEvent(down);
		grid.dispatchTouchEvent(move);
		grid.dispatchTouchEvent(up);
	}
}
