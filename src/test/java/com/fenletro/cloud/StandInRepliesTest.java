package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The stand-in's replies follow the request and its state, as the screens' calls meet them. */
public class StandInRepliesTest extends StandInTest {
	private static final String BOX_CAMERA = "1jfiegbqa0002";

	@Test
	public void repliesFollowTheRequestAndTheState() {
		assertNull(((mcld_ret_alarm_trigger_set) call(h -> {
			mcld_ctx_alarm_trigger_set ctx = new mcld_ctx_alarm_trigger_set();
			ctx.sn = DeviceTest.CAM;
			ctx.io_input = "open";
			ctx.io_output = "close";
			ctx.sensitivity = 1;
			ctx.night_sensitivity = 5;
			ctx.handler = h;
			agent.alarm_trigger_set(ctx);
		})).result);
		mcld_ret_alarm_trigger_get trigger = call(h -> {
			mcld_ctx_alarm_trigger_get ctx = new mcld_ctx_alarm_trigger_get();
			ctx.sn = DeviceTest.CAM;
			ctx.handler = h;
			agent.alarm_trigger_get(ctx);
		});
		assertEquals(1, trigger.sensitivity);
		assertEquals(5, trigger.night_sensitivity);

		// a camera of the admin's box: its config message reaches the admin's queue
		mcld_ret_msg_watch[] watched = watchMessages();
		assertNull(((mcld_ret_osd_set) call(h -> {
			mcld_ctx_osd_set ctx = new mcld_ctx_osd_set();
			ctx.sn = BOX_CAMERA;
			ctx.text = "1";
			ctx.text_enable = 1;
			ctx.handler = h;
			agent.osd_set(ctx);
		})).result);
		idleUntil(() -> watched[0] != null);
		assertEquals(BOX_CAMERA, watched[0].sn);
		mcld_ret_osd_get osd = call(h -> {
			mcld_ctx_osd_get ctx = new mcld_ctx_osd_get();
			ctx.sn = BOX_CAMERA;
			ctx.handler = h;
			agent.osd_get(ctx);
		});
		assertEquals("1", osd.text);

		// a password change on a session the stand-in has ended signs the agent in again
		assertNull(((mcld_ret_sign_out) call(h -> {
			mcld_ctx_sign_out ctx = new mcld_ctx_sign_out();
			ctx.handler = h;
			agent.sign_out(ctx);
		})).result);
		setPassword();
		assertNull(setPassword().result);
	}

	private mcld_ret_account_passwd_set setPassword() {
		return call(h -> {
			mcld_ctx_account_passwd_set ctx = new mcld_ctx_account_passwd_set();
			ctx.old_passwd = "admin";
			ctx.new_passwd = "admin2";
			ctx.handler = h;
			agent.account_passwd_set(ctx);
		});
	}
}
