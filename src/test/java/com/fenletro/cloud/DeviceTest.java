/*
 * Runs the agent's device, stream, recording, message and box requests end to end against the
 * server the tests share. Each request fills an mcld_ctx_* object with serial numbers, options and
 * a reply handler. The inherited call helper returns the matching mcld_ret_* reply: a null result
 * means success, and anything else holds an mcld_agent error code. The @Before method signs in as
 * admin first, since every request runs in that session. The private helpers at the bottom build
 * the requests used more than once.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.Duration;

public class DeviceTest extends StandInTest {
	@Before
	public void signInAsAdmin() {
		// Every test starts signed in, so a failed sign-in stops the test here rather than in a
		// later request.
		assertNull(signIn("admin", "admin").result);
	}

	@Test
	public void devicesAreListedAddedRenamedAndDeleted() {
		assertNull(refreshDevices().result);
		// The admin account starts with two devices, among them the CAM camera named Door.
		assertEquals(2, agent.mDevs.get_dev_counts());
		assertEquals("Door", agent.mDevs.get_dev_by_sn(CAM).name);

		// A wrong device password is rejected with err_pass_invalid and adds nothing; the retry
		// with the right one succeeds and brings in the device named Hall.
		assertEquals(mcld_agent.err_pass_invalid, addDevice("1jfiegbqa0004", "wrong1").result);
		assertNull(addDevice("1jfiegbqa0004", "123456").result);
		assertEquals("Hall", agent.mDevs.get_dev_by_sn("1jfiegbqa0004").name);

		mcld_ret_name_set named = call(h -> {
			mcld_ctx_name_set ctx = new mcld_ctx_name_set();
			ctx.sn = "1jfiegbqa0004";
			ctx.name = "Stairs";
			ctx.handler = h;
			agent.name_set(ctx);
		});
		assertNull(named.result);
		// Reading the info back shows the new name together with the device's model and firmware
		// version.
		mcld_ret_dev_info_get info = call(h -> {
			mcld_ctx_dev_info_get ctx = new mcld_ctx_dev_info_get();
			ctx.sn = "1jfiegbqa0004";
			ctx.handler = h;
			agent.dev_info_get(ctx);
		});
		assertEquals("Stairs", info.name);
		assertEquals("C1", info.model);
		assertEquals("v2.1.0", info.ver);

		// The old password is checked: a wrong one is refused, and the right one lets 654321 be
		// set.
		assertEquals(mcld_agent.err_pass_invalid, setDevicePassword("wrong1", "654321").result);
		assertNull(setDevicePassword("123456", "654321").result);

		mcld_ret_dev_del deleted = call(h -> {
			mcld_ctx_dev_del ctx = new mcld_ctx_dev_del();
			ctx.sn = "1jfiegbqa0004";
			ctx.handler = h;
			agent.dev_del(ctx);
		});
		assertNull(deleted.result);
		// The list is refreshed after deletion so that mDevs reflects the server; the count drops
		// back to the two devices it began with.
		refreshDevices();
		assertEquals(2, agent.mDevs.get_dev_counts());
		assertNull(agent.mDevs.get_dev_by_sn("1jfiegbqa0004"));
	}

	@Test
	public void playTalkAndPlaybackGiveStreamUrls() {
		mcld_ret_play play = call(h -> agent.play(ctx(new mcld_ctx_play(), h)));
		// Stream URLs join the server address, the serial number and a stream name: p0 for live
		// play, talk for push-to-talk under the requested protocol, and the segment token for
		// playback.
		assertEquals("rtdp://" + server.address() + "/" + CAM + "/p0", play.url);
		mcld_ret_pushtalk talk = call(h -> {
			mcld_ctx_pushtalk ctx = ctx(new mcld_ctx_pushtalk(), h);
			ctx.protocol = "rtmp";
			agent.pushtalk(ctx);
		});
		assertEquals("rtmp://" + server.address() + "/" + CAM + "/talk", talk.url);
		mcld_ret_playback playback = call(h -> {
			mcld_ctx_playback ctx = ctx(new mcld_ctx_playback(), h);
			ctx.token = "seg-7";
			agent.playback(ctx);
		});
		assertEquals("rtdp://" + server.address() + "/" + CAM + "/seg-7", playback.url);
		// the offline camera of the box can't play
		mcld_ret_play offline = call(h -> {
			mcld_ctx_play ctx = new mcld_ctx_play();
			ctx.sn = "1jfiegbqa0003";
			ctx.handler = h;
			agent.play(ctx);
		});
		assertEquals(mcld_agent.err_user_offline, offline.result);
	}

	@Test
	public void segmentsComeAsRecordsOrAsList() {
		// For the camera the segments come as records; record 1 is checked field by field,
		// covering its cluster, segment id, start and end seconds, and flag.
		mcld_cls_segs[] records = segments(CAM, CAM).list_cls_segs;
		assertEquals(2, records.length);
		assertEquals(1, records[1].cluster_id);
		assertEquals(2, records[1].seg_id);
		assertEquals(1765792800L, records[1].start_time);
		assertEquals(1765796400L, records[1].end_time);
		assertEquals(1, records[1].flag);

		// Asking the box for one of its cameras returns the segments as a list, read into the same
		// mcld_cls_segs fields.
		mcld_cls_segs[] list = segments(BOX, "1jfiegbqa0002").list_cls_segs;
		assertEquals(2, list.length);
		assertEquals(1765872000L, list[1].start_time);
		assertEquals(1765875600L, list[1].end_time);
	}

	@Test
	public void snapshotAndPicturesAsPngOrH264() {
		mcld_ret_snapshot_get snapshot = call(h -> agent.snapshot_get(ctx(new mcld_ctx_snapshot_get(), h)));
		assertNull(snapshot.result);
		// The snapshot URL embeds the token that pic_get later uses to fetch the picture.
		assertTrue(snapshot.url.contains(snapshot.token));

		// Flag 0 fetches a PNG and flag 1 an H.264 frame the agent decodes; both give a 320 by 240
		// Bitmap.
		Bitmap png = (Bitmap) picture(snapshot.token, 0).img;
		assertEquals(320, png.getWidth());
		assertEquals(240, png.getHeight());
		Bitmap frame = (Bitmap) picture("door-2", 1).img;
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		// The centre pixel is sampled, and only its red and blue channels are compared, each
		// within 24 levels.
		int pixel = frame.getPixel(160, 120);
		// the stand-in's picture is #4a7fb5; YUV and JPEG keep it close
		assertTrue(Math.abs(((pixel >> 16) & 0xff) - 0x4a) < 24 && Math.abs((pixel & 0xff) - 0xb5) < 24);
		// a token that the request can't be built from still gets its reply, with no picture
		assertNull(picture("door's", 0).img);

		// Fetched pictures are cached under CACHE_PATH as the token plus .PNG, and cache_clear
		// deletes them.
		File cached = new File(FileUtils.getInstance(app).getPath(), app.CACHE_PATH + "/door-2.PNG");
		assertTrue(cached.exists());
		mcld_ret_cache_clear cleared = call(h -> {
			mcld_ctx_cache_clear ctx = new mcld_ctx_cache_clear();
			ctx.handler = h;
			agent.cache_clear(ctx);
		});
		// The clear reply carries no result to check, so the test checks only that it arrived.
		assertNotNull(cleared);
		assertTrue(!cached.exists());
	}

	@Test
	public void recordStopCancelsTheResend() {
		assertNull(record(CAM, "start", new int[1]).result);
		int[] replies = new int[1];
		assertNull(record(CAM, "stop", replies).result);
		// After stop, 50 s of looper time pass, then a further second of real time. replies
		// staying at 1 shows nothing more reached the stop request's handler.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		long end = System.currentTimeMillis() + 1000;
		idleUntil(() -> System.currentTimeMillis() > end);
		assertEquals(1, replies[0]);
	}

	@Test
	public void recordOfASecondDeviceSendsItsOwnSchedule() {
		// Recording is enabled on CAM with a single time slot before either device starts
		// recording.
		assertNull(((mcld_ret_record_set) call(h -> {
			mcld_ctx_record_set ctx = ctx(new mcld_ctx_record_set(), h);
			ctx.enable = 1;
			ctx.times = new mcld_cls_wtime[] { new mcld_cls_wtime() };
			agent.record_set(ctx);
		})).result);
		assertNull(record(CAM, "start", new int[1]).result);
		assertNull(record("1jfiegbqa0002", "start", new int[1]).result);
		mcld_ret_record_get got = call(h -> {
			mcld_ctx_record_get ctx = new mcld_ctx_record_get();
			ctx.sn = "1jfiegbqa0002";
			ctx.handler = h;
			agent.record_get(ctx);
		});
		// record_get for the second device reports full_time 1 after its own start.
		assertEquals(1, got.full_time);
	}

	@Test
	public void messagesAreListedAndWatched() {
		mcld_ret_msgs_get list = call(h -> {
			mcld_ctx_msgs_get ctx = ctx(new mcld_ctx_msgs_get(), h);
			ctx.counts = 10;
			agent.msgs_get(ctx);
		});
		// total counts every message; the first is the motion alert whose img_token names the
		// door-2 picture.
		assertEquals(2, list.total);
		assertEquals("motion_alert", list.msgs[0].code);
		assertEquals("door-2", list.msgs[0].fields.get("img_token"));

		// The message queue is created before any watch is armed.
		mcld_ret_mmq_create queue = call(h -> {
			mcld_ctx_mmq_create ctx = new mcld_ctx_mmq_create();
			ctx.handler = h;
			agent.mmq_create(ctx);
		});
		assertNull(queue.result);
		final mcld_ret_msg_watch[] watched = new mcld_ret_msg_watch[1];
		mcld_ctx_msg_watch watch = new mcld_ctx_msg_watch();
		// The watch handler runs on the main looper and keeps the latest reply, so the test polls
		// watched[0].
		watch.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				watched[0] = (mcld_ret_msg_watch) msg.obj;
			}
		};
		agent.msg_watch(watch);
		// Changing the OSD produces a CcmSetOsd message for CAM, which the watch delivers.
		setOsd(CAM, "Front door");
		idleUntil(() -> watched[0] != null);
		assertEquals(CAM, watched[0].sn);
		assertEquals("CcmSetOsd", watched[0].msgs[0].code);
		// a camera of the admin's box: its messages reach the admin's queue too
		watched[0] = null;
		// Each msg_watch call delivers one reply here, so the watch is armed again before the
		// second OSD change.
		agent.msg_watch(watch);
		setOsd("1jfiegbqa0002", "Garden");
		idleUntil(() -> watched[0] != null);
		assertEquals("1jfiegbqa0002", watched[0].sn);

		mcld_cls_notify_pub_filter filter = new mcld_cls_notify_pub_filter();
		filter.alert = true;
		mcld_ret_notification_set set = call(h -> {
			mcld_ctx_notification_set ctx = ctx(new mcld_ctx_notification_set(), h);
			ctx.cls_notify_pub_filter = filter;
			agent.notification_set(ctx);
		});
		assertNull(set.result);
		mcld_ret_notification_get got = call(h -> agent.notification_get(ctx(new mcld_ctx_notification_get(), h)));
		// Only alert was set in the filter, and record reads back false.
		assertTrue(got.cls_notify_pub_filter.alert);
		assertTrue(!got.cls_notify_pub_filter.record);
	}

	@Test
	public void boxListsItsCamerasAndRemovesOne() {
		mcld_ret_ipcs_get ipcs = call(h -> {
			mcld_ctx_ipcs_get ctx = new mcld_ctx_ipcs_get();
			ctx.sn = BOX;
			ctx.handler = h;
			agent.ipcs_get(ctx);
		});
		// ipcs_get lists both cameras of the box.
		assertEquals(2, ipcs.cls_ipcs.length);
		// box_get with flag 1 for one camera also returns its segments, its SD card segments and
		// its date entries.
		mcld_ret_box_get box = boxGet("1jfiegbqa0002");
		assertEquals(2, box.ipcs.length);
		assertEquals(2, box.segs.length);
		assertEquals(2, box.segs_sdc.length);
		assertEquals(1765872000L, box.segs_sdc[1].start_time);
		assertEquals(1765843200, box.date_infos[1].date);

		// box_set with ipc_sn takes that camera off the box.
		mcld_ret_box_set set = call(h -> {
			mcld_ctx_box_set ctx = new mcld_ctx_box_set();
			ctx.sn = BOX;
			ctx.ipc_sn = "1jfiegbqa0003";
			ctx.handler = h;
			agent.box_set(ctx);
		});
		assertNull(set.result);
		// Without a device serial number, box_get lists the box's remaining cameras, leaving only
		// 1jfiegbqa0002.
		mcld_cls_ipcs[] left = boxGet(null).ipcs;
		assertEquals(1, left.length);
		assertEquals("1jfiegbqa0002", left[0].sn);
	}

	/**
	 * Adds a device by serial number and device password, returning the reply so callers can check
	 * err_pass_invalid.
	 */
	private mcld_ret_dev_add addDevice(String sn, String pass) {
		return call(h -> {
			mcld_ctx_dev_add ctx = new mcld_ctx_dev_add();
			ctx.sn = sn;
			ctx.passwd = pass;
			ctx.handler = h;
			agent.dev_add(ctx);
		});
	}

	/**
	 * Changes the password of the device added earlier in the test; oldPass must match the current
	 * one.
	 */
	private mcld_ret_passwd_set setDevicePassword(String oldPass, String newPass) {
		return call(h -> {
			mcld_ctx_passwd_set ctx = new mcld_ctx_passwd_set();
			ctx.sn = "1jfiegbqa0004";
			ctx.old_passwd = oldPass;
			ctx.new_passwd = newPass;
			ctx.handler = h;
			agent.dev_passwd_set(ctx);
		});
	}

	/**
	 * sn is the device asked, and devSn is the camera whose segments are wanted, the same as sn
	 * for a standalone camera.
	 */
	private mcld_ret_play_segs_get segments(String sn, String devSn) {
		return call(h -> {
			mcld_ctx_play_segs_get ctx = new mcld_ctx_play_segs_get();
			ctx.sn = sn;
			ctx.dev_sn = devSn;
			ctx.handler = h;
			agent.play_segs_get(ctx);
		});
	}

	/**
	 * flag selects the picture format, and the cache folder is passed so the fetched picture is
	 * saved there.
	 */
	private mcld_ret_pic_get picture(String token, int flag) {
		return call(h -> {
			mcld_ctx_pic_get ctx = ctx(new mcld_ctx_pic_get(), h);
			ctx.token = token;
			ctx.flag = flag;
			agent.pic_get(ctx, app.CACHE_PATH);
		});
	}

	/**
	 * Wraps the reply handler to count replies on the main looper before forwarding each one to h,
	 * so a test can see how many arrived.
	 */
	private mcld_ret_record record(String sn, String keep, int[] replies) {
		return call(h -> {
			mcld_ctx_record ctx = new mcld_ctx_record();
			ctx.sn = sn;
			ctx.keep_time = keep;
			ctx.handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					replies[0]++;
					h.obtainMessage(0, msg.obj).sendToTarget();
				}
			};
			agent.record(ctx);
		});
	}

	/**
	 * Always asks the box BOX with flag 1; devSn picks one camera, or none when null.
	 */
	private mcld_ret_box_get boxGet(String devSn) {
		return call(h -> {
			mcld_ctx_box_get ctx = new mcld_ctx_box_get();
			ctx.sn = BOX;
			ctx.dev_sn = devSn;
			ctx.flag = 1;
			ctx.handler = h;
			agent.box_get(ctx);
		});
	}

	/**
	 * Turns the text overlay on with the given text and asserts that the request succeeded.
	 */
	private void setOsd(String sn, String text) {
		mcld_ret_osd_set ret = call(h -> {
			mcld_ctx_osd_set ctx = new mcld_ctx_osd_set();
			ctx.sn = sn;
			ctx.text = text;
			ctx.text_enable = 1;
			ctx.date_format = "MM/DD/YYYY";
			ctx.handler = h;
			agent.osd_set(ctx);
		});
		assertNull(ret.result);
	}
}
