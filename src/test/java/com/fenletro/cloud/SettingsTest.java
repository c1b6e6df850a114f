/*
 * Drives the app's mcld_agent through set-then-get round trips against the CloudServer that
 * StandInTest starts, and checks that the values sent come back in the matching get reply. Every
 * device request is built by ctx, which aims it at CAM, and sent through call, which runs the main
 * looper until the agent posts the reply object to the handler. A null result in a reply means
 * success, and CMD_INVALID marks a refused command. Sign-in has to come first in each test, since
 * Cameras answers device requests from the signed-in account's device list.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest extends StandInTest {
	@Before
	public void signInAsAdmin() {
		assertNull(signIn("admin", "admin").result);
	}

	@Test
	public void cameraSettingsRoundTrip() {
		// call takes its reply type from the assignment target; the lambda fills the context and
		// hands it to the agent, and cam is whatever object the agent posts back to the handler.
		mcld_ret_cam_set cam = call(h -> {
			mcld_ctx_cam_set ctx = ctx(new mcld_ctx_cam_set(), h);
			ctx.brightness = 61;
			ctx.contrast = 40;
			ctx.day_night = "night";
			ctx.flip = 1;
			ctx.flicker_freq = 60;
			agent.cam_set(ctx);
		});
		assertNull(cam.result);
		// Only part of what was sent is read back: brightness 61, day_night night and flicker_freq
		// 60; contrast and flip are sent but not checked.
		mcld_ret_cam_get camGot = call(h -> agent.cam_get(ctx(new mcld_ctx_cam_get(), h)));
		assertEquals(61, camGot.brightness);
		assertEquals("night", camGot.day_night);
		assertEquals(60, camGot.flicker_freq);

		mcld_ret_osd_set osd = call(h -> {
			mcld_ctx_osd_set ctx = ctx(new mcld_ctx_osd_set(), h);
			ctx.text = "1";
			ctx.date_format = "MM/DD/YYYY";
			ctx.time_12h = 1;
			agent.osd_set(ctx);
		});
		assertNull(osd.result);
		mcld_ret_osd_get osdGot = call(h -> agent.osd_get(ctx(new mcld_ctx_osd_get(), h)));
		assertEquals("1", osdGot.text);
		assertEquals("MM/DD/YYYY", osdGot.date_format);
		assertEquals(1, osdGot.time_12h);

		mcld_ret_sd_set sd = call(h -> {
			mcld_ctx_sd_set ctx = ctx(new mcld_ctx_sd_set(), h);
			ctx.ctrl_type = "umount";
			agent.sd_set(ctx);
		});
		assertNull(sd.result);
		// The cast is needed here because, inside assertEquals, call has no typed target to take
		// its type from, and enable cannot be read from a plain Object.
		assertEquals(0, ((mcld_ret_sd_get) call(h -> agent.sd_get(ctx(new mcld_ctx_sd_get(), h)))).enable);

		// Only year and hour of the manual date are checked, with the timezone and the NTP
		// address; with type manual the reply is expected to show auto_sync 0.
		mcld_ret_time_set time = call(h -> {
			mcld_ctx_time_set ctx = ctx(new mcld_ctx_time_set(), h);
			ctx.type = "manual";
			ctx.timezone = "Europe/Paris";
			ctx.year = 2027;
			ctx.mon = 1;
			ctx.day = 2;
			ctx.hour = 9;
			ctx.ntp_addr = "time.example.org";
			agent.time_set(ctx);
		});
		assertNull(time.result);
		mcld_ret_time_get timeGot = call(h -> agent.time_get(ctx(new mcld_ctx_time_get(), h)));
		assertEquals(2027, timeGot.year);
		assertEquals(9, timeGot.hour);
		assertEquals("Europe/Paris", timeGot.timezone);
		assertEquals("time.example.org", timeGot.ntp_addr);
		assertEquals(0, timeGot.auto_sync);

		mcld_ret_audio_set audio = call(h -> {
			mcld_ctx_audio_set ctx = ctx(new mcld_ctx_audio_set(), h);
			ctx.speaker_level = 35;
			ctx.mic_level = 55;
			agent.audio_set(ctx);
		});
		assertNull(audio.result);
		mcld_ret_audio_get audioGot = call(h -> agent.audio_get(ctx(new mcld_ctx_audio_get(), h)));
		assertEquals(35, audioGot.speaker_level);
		assertEquals(55, audioGot.mic_level);

		mcld_ret_net_set net = call(h -> {
			mcld_ctx_net_set ctx = ctx(new mcld_ctx_net_set(), h);
			mcld_cls_network eth = new mcld_cls_network();
			eth.enable = 1;
			eth.token = "eth0";
			eth.ip_obj = new mcld_cls_ip();
			eth.ip_obj.mode = "static";
			eth.ip_obj.ip = "192.168.1.50";
			eth.ip_obj.gateway = "192.168.1.1";
			eth.ip_obj.mask = "255.255.255.0";
			ctx.networks = new mcld_cls_network[] { eth };
			ctx.dns = new mcld_cls_dns();
			ctx.dns.mode = "static";
			ctx.dns.dns = "1.1.1.1";
			ctx.dns.secondary_dns = "1.0.0.1";
			agent.net_set(ctx);
		});
		// Cameras answers every accepted net set with reboot_needed 1, so this check holds for any
		// network change, not just this one.
		assertNull(net.result);
		assertEquals(1, net.reboot_needed);
		mcld_ret_net_get netGot = call(h -> {
			mcld_ctx_net_get ctx = ctx(new mcld_ctx_net_get(), h);
			// mcld_ctx_net_get declares its own sn, and that one is what the agent reads
			ctx.sn = CAM;
			agent.net_get(ctx);
		});
		assertEquals("static", netGot.networks[0].ip_obj.mode);
		assertEquals("192.168.1.50", netGot.networks[0].ip_obj.ip);
		// The second interface is expected to keep its seeded values, because Cameras merges a net
		// set only into the stored interface whose token matches the one sent, here eth0.
		assertEquals("home", netGot.networks[1].use_wifi_ssid);
		assertEquals("1.1.1.1", netGot.dns.dns);
	}

	@Test
	public void alarmAndRecordSettingsRoundTrip() {
		mcld_ret_alarm_trigger_set trigger = call(h -> {
			mcld_ctx_alarm_trigger_set ctx = ctx(new mcld_ctx_alarm_trigger_set(), h);
			ctx.io_input = "open";
			ctx.io_output = "close";
			ctx.sensitivity = 1;
			ctx.night_sensitivity = 5;
			agent.alarm_trigger_set(ctx);
		});
		assertNull(trigger.result);
		mcld_ret_alarm_trigger_get triggerGot = call(
				h -> agent.alarm_trigger_get(ctx(new mcld_ctx_alarm_trigger_get(), h)));
		assertEquals("open", triggerGot.io_input);
		assertEquals(1, triggerGot.sensitivity);
		assertEquals(5, triggerGot.night_sensitivity);

		// The action is built outside the lambda so that it is effectively final when captured;
		// Cameras merges a changed action only into the stored action with the same token, so
		// motion_alert must name an action the device already holds for the reads below to see it.
		mcld_cls_alarm_action action = new mcld_cls_alarm_action();
		action.token = "motion_alert";
		action.name = "motion";
		action.enable = 1;
		action.snapshot_enable = 1;
		action.io_alert_time = 20;
		action.devs = new String[] { "motion0", "io0" };
		assertNull(((mcld_ret_alarm_action_set) call(h -> {
			mcld_ctx_alarm_action_set ctx = ctx(new mcld_ctx_alarm_action_set(), h);
			ctx.action = action;
			ctx.enable = 1;
			agent.alarm_action_set(ctx);
		})).result);
		// wtime(1, 3600, 7200) is wday 1 from 3600 to 7200; alarm_plan_set reuses the
		// alarm_action_set context, filling only enable, enable_plan_alert and times, and its
		// reply is read as mcld_ret_alarm_action_set.
		mcld_cls_wtime[] times = { wtime(1, 3600, 7200) };
		assertNull(((mcld_ret_alarm_action_set) call(h -> {
			mcld_ctx_alarm_action_set ctx = ctx(new mcld_ctx_alarm_action_set(), h);
			ctx.enable = 1;
			ctx.enable_plan_alert = 1;
			ctx.times = times;
			agent.alarm_plan_set(ctx);
		})).result);
		mcld_ret_alarm_action_get actionGot = call(
				h -> agent.alarm_action_get(ctx(new mcld_ctx_alarm_action_get(), h)));
		// record_enable was never set and is expected as 0, while io_alert_time 20, the second dev
		// io0 and the plan's end 7200 come from the two sets above.
		assertEquals(0, actionGot.actions[0].record_enable);
		assertEquals(20, actionGot.actions[0].io_alert_time);
		assertEquals("io0", actionGot.actions[0].devs[1]);
		assertEquals(1, actionGot.enable_plan_alert);
		assertEquals(7200, actionGot.times[0].end_time);

		// The mask maps a view number to a row of 16 cells; view 2 with cell 3 set to 1 is sent
		// and must read back at the same place.
		mcld_ret_alarm_mask_set mask = call(h -> {
			mcld_ctx_alarm_mask_set ctx = ctx(new mcld_ctx_alarm_mask_set(), h);
			ctx.enable = 1;
			ctx.views = new HashMap<Integer, int[]>();
			int[] row = new int[16];
			row[3] = 1;
			ctx.views.put(2, row);
			agent.alarm_mask_set(ctx);
		});
		assertNull(mask.result);
		mcld_ret_alarm_mask_get maskGot = call(h -> agent.alarm_mask_get(ctx(new mcld_ctx_alarm_mask_get(), h)));
		assertEquals(1, maskGot.enable);
		assertEquals(1, maskGot.views.get(2)[3]);

		// When a record task carries a schedule, Cameras removes the stored schedule before
		// merging, so times[0] is this entry with wday 2 and not a leftover entry mixed in with
		// it.
		assertNull(((mcld_ret_record_set) call(h -> {
			mcld_ctx_record_set ctx = ctx(new mcld_ctx_record_set(), h);
			ctx.enable = 1;
			ctx.times = new mcld_cls_wtime[] { wtime(2, 0, 1800) };
			agent.record_set(ctx);
		})).result);
		mcld_ret_record_get recordGot = call(h -> agent.record_get(ctx(new mcld_ctx_record_get(), h)));
		assertEquals(0, recordGot.full_time);
		assertEquals(2, recordGot.times[0].wday);

		// Cameras adds each PTZ move to the stored position, and cruise add stores that position
		// as the point, so point 1 reads x 5 and y -3 only while the position starts at 0,0.
		mcld_ret_ptz_ctrl ptz = call(h -> {
			mcld_ctx_ptz_ctrl ctx = ctx(new mcld_ctx_ptz_ctrl(), h);
			ctx.x = 5;
			ctx.y = -3;
			agent.ptz_ctrl(ctx);
		});
		assertNull(ptz.result);
		assertNull(cruise("add", 1).result);
		mcld_ret_curise_get cruiseGot = call(h -> agent.alarm_curise_get(ctx(new mcld_ctx_curise_get(), h)));
		assertEquals(5, cruiseGot.cls_curise_points[0].x);
		assertEquals(-3, cruiseGot.cls_curise_points[0].y);
		// a cruise command the camera doesn't know comes back as an error
		assertEquals(CMD_INVALID, cruise("jump", 1).result);
	}

	@Test
	public void boxAndAccessorySettingsRoundTrip() {
		assertNull(((mcld_ret_exsw_set) call(h -> {
			mcld_ctx_exsw_set ctx = ctx(new mcld_ctx_exsw_set(), h);
			ctx.enable = 1;
			agent.exsw_set(ctx);
		})).result);
		assertEquals(1, ((mcld_ret_exsw_get) call(h -> agent.exsw_get(ctx(new mcld_ctx_exsw_get(), h)))).enable);

		// ctx sets sn to CAM, so box requests overwrite it with BOX afterwards; Cameras merges the
		// login fields into box_conf.conf and sets connect from enable, which is why connect reads
		// back as 1.
		assertNull(((mcld_ret_box_login) call(h -> {
			mcld_ctx_box_login ctx = ctx(new mcld_ctx_box_login(), h);
			ctx.sn = BOX;
			ctx.username = "boxuser";
			ctx.password = "boxpass";
			ctx.enable = 1;
			agent.box_login(ctx);
		})).result);
		mcld_ret_box_conf_get conf = call(h -> {
			mcld_ctx_box_conf_get ctx = ctx(new mcld_ctx_box_conf_get(), h);
			ctx.sn = BOX;
			agent.box_conf_get(ctx);
		});
		assertEquals("boxuser", conf.username);
		assertEquals(1, conf.connect);

		// The fan and ubx requests go to BOX, where they are expected to succeed with a null
		// result, unlike the same kind of command sent to CAM below.
		mcld_ret_ubx_set fan = call(h -> {
			mcld_ctx_ubx_set ctx = ctx(new mcld_ctx_ubx_set(), h);
			ctx.sn = BOX;
			ctx.wind_speed = "3";
			agent.ubx_fan_set(ctx);
		});
		assertNull(fan.result);
		mcld_ret_ubx_get ubx = call(h -> {
			mcld_ctx_ubx_get ctx = ctx(new mcld_ctx_ubx_get(), h);
			ctx.sn = BOX;
			agent.ubx_get(ctx);
		});
		assertNull(ubx.result);
		// the camera has no air box: the stand-in refuses the command
		mcld_ret_ubx_set refused = call(h -> {
			mcld_ctx_ubx_set ctx = ctx(new mcld_ctx_ubx_set(), h);
			ctx.mode = "2";
			agent.ubx_purify_mode_set(ctx);
		});
		assertEquals(CMD_INVALID, refused.result);

		assertEquals("1", ((mcld_ret_wifi_get) call(h -> agent.smart_wifi_get(ctx(new mcld_ctx_wifi_get(), h)))).smart_wifi);
	}

	@Test
	public void upgradeRestoreAndReboot() {
		// Cameras handles an upgrade by copying the valid version into the current one and setting
		// progress to 100, so v2.1.0 current with v2.2.0 valid before becomes v2.2.0 current
		// after.
		mcld_ret_upgrade_get before = call(h -> agent.upgrade_get(ctx(new mcld_ctx_upgrade_get(), h)));
		assertEquals("v2.1.0", before.ver_current);
		assertEquals("v2.2.0", before.ver_valid);
		assertNull(((mcld_ret_upgrade_set) call(h -> agent.upgrade_set(ctx(new mcld_ctx_upgrade_set(), h)))).result);
		mcld_ret_upgrade_get after = call(h -> agent.upgrade_get(ctx(new mcld_ctx_upgrade_get(), h)));
		assertEquals("v2.2.0", after.ver_current);
		assertEquals(100, after.progress);

		// The reply is not checked, but call still waits for it, so the changed text is stored
		// before restore runs.
		call(h -> {
			mcld_ctx_osd_set ctx = ctx(new mcld_ctx_osd_set(), h);
			ctx.text = "Changed";
			agent.osd_set(ctx);
		});
		// Restore replaces the device's settings with a new copy of the seed's settings, keeping
		// the network only when backup is 1, so the text changed above reads back as the seeded
		// camera.
		assertNull(((mcld_ret_restore) call(h -> agent.restore(ctx(new mcld_ctx_restore(), h)))).result);
		assertEquals("camera", ((mcld_ret_osd_get) call(h -> agent.osd_get(ctx(new mcld_ctx_osd_get(), h)))).text);

		// Cameras answers a reboot only by adding a reboot message, so the device's state is
		// unchanged and the PTZ request right after still succeeds.
		assertNull(((mcld_ret_reboot) call(h -> agent.reboot(ctx(new mcld_ctx_reboot(), h)))).result);
		assertNull(((mcld_ret_ptz_ubx_ctrl) call(h -> {
			mcld_ctx_ptz_ubx_ctrl ctx = ctx(new mcld_ctx_ptz_ubx_ctrl(), h);
			ctx.z = 2;
			agent.ptz_ubx_ctrl(ctx);
		})).result);
	}

	/**
	 * Must equal the code Cameras sends back for a refused command, or the refusal checks fail.
	 */
	private static final String CMD_INVALID = "ccms.cmd.invalid";

	/**
	 * Builds one schedule entry, with the three values copied unchanged into wday, start_time and
	 * end_time.
	 */
	private static mcld_cls_wtime wtime(int wday, int start, int end) {
		mcld_cls_wtime time = new mcld_cls_wtime();
		time.wday = wday;
		time.start_time = start;
		time.end_time = end;
		return time;
	}

	/**
	 * Sends a cruise command for point index to CAM and returns the reply; Cameras.cruise answers
	 * CMD_INVALID for any type other than add, del, start or stop.
	 */
	private mcld_ret_curise_set cruise(String type, int index) {
		return call(h -> {
			mcld_ctx_curise_set ctx = ctx(new mcld_ctx_curise_set(), h);
			ctx.type = type;
			ctx.index = index;
			agent.alarm_curise_set(ctx);
		});
	}
}
