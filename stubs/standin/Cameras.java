/*
 * STAND-IN: the device half of the stand-in cloud service (see CloudServer). It keeps the cameras
 * and boxes of the seed file in memory and answers the app's device requests from that state: a
 * *_get returns what the device holds, a *_set changes it and adds a "config" message, pictures
 * come as PNG or as an H.264 key frame made with jcodec. No camera is commanded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Cameras {
	static final String DEVICE_INVALID = "accounts.user.invalid";
	static final String DEVICE_EXISTED = "accounts.dev.existed";
	static final String DEVICE_OFFLINE = "accounts.user.offline";
	static final String CMD_INVALID = "ccms.cmd.invalid";

	/** message type of each get, and the group of device settings it returns */
	private static final Map<String, String> GETS = new HashMap<String, String>();
	/** message type of each plain set, its group, and the code of its config message */
	private static final Map<String, String[]> SETS = new HashMap<String, String[]>();
	static {
		String[][] groups = { { "img", "CcmSetVideoSource" }, { "misc", "CcmSetVideoSource" },
				{ "osd", "CcmSetOsd" }, { "speaker", "CcmSetAudioOutputConfiguration" },
				{ "mic", "CcmSetAudioSourceConfiguration" }, { "alert_dev", "CcmSetAlertDev" },
				{ "motion_mask", "CcmSetMotionMask" }, { "record_task", "CcmSetRecordTask" },
				{ "exsw", "CcmSetExsw" } };
		for (String[] group : groups) {
			GETS.put("ccm_" + group[0] + "_get", group[0]);
			SETS.put("ccm_" + group[0] + "_set", group);
		}
		GETS.put("ccm_alert_action_get", "alert_action");
		GETS.put("ccm_disk_get", "disk");
		GETS.put("ccm_ntp_get", "ntp");
		GETS.put("ccm_date_get", "date");
		GETS.put("ccm_net_get", "net");
		GETS.put("ccm_curise_get", "curise");
		GETS.put("ccm_upgrade_get", "upgrade");
		GETS.put("ccm_box_conf_get", "box_conf");
		GETS.put("ccm_msg_filter_get", "filter");
		SETS.put("ccm_msg_filter_set", new String[] { "filter", "CcmSetMsgFilter" });
	}

	private final CloudServer mServer;
	private final Map<String, JSONObject> mDevices = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> mPictures = new HashMap<String, JSONObject>();

	Cameras(CloudServer server) throws JSONException {
		mServer = server;
		JSONArray devices = server.mSeed.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++) {
			JSONObject device = copy(devices.getJSONObject(i));
			device.put("settings", copy(server.mSeed.getJSONObject("settings")));
			mDevices.put(device.getString("sn"), device);
		}
		JSONArray pictures = server.mSeed.getJSONArray("pictures");
		for (int i = 0; i < pictures.length(); i++) {
			mPictures.put(pictures.getJSONObject(i).getString("token"), pictures.getJSONObject(i));
		}
	}

	Object answer(String type, JSONObject req, JSONObject account, String shareKey,
			HttpExchange exchange) throws Exception {
		JSONArray owned = account.getJSONArray("devices");
		switch (type) {
		case "ccm_devs_get":
			JSONArray devs = new JSONArray();
			int start = req.optInt("start");
			for (int i = start; i < owned.length() && i < start + req.optInt("counts", 128); i++) {
				devs.put(summary(mDevices.get(owned.getString(i)), false));
			}
			return new JSONObject().put("total", devs.length()).put("devs", devs);
		case "ccm_dev_add":
			return addDevice(req, owned, shareKey);
		case "ccm_dev_del":
			for (int i = 0; i < owned.length(); i++) {
				if (owned.getString(i).equals(req.optString("sn"))) {
					owned.remove(i);
					return new JSONObject();
				}
			}
			return CloudServer.error(DEVICE_INVALID);
		case "ccm_pic_get":
			JSONObject pic = mPictures.get(req.optString("token"));
			boolean held = pic != null && device(owned, pic.getString("sn")) != null;
			return picture(held ? pic : null, req.optInt("flag"));
		}
		JSONObject sess = req.getJSONObject("sess");
		JSONObject dev = device(owned, sess.optString("sn"));
		if (dev == null) {
			return CloudServer.error(DEVICE_INVALID);
		}
		String sn = dev.getString("sn");
		JSONObject settings = dev.getJSONObject("settings");
		if (GETS.containsKey(type)) {
			return copy(settings.getJSONObject(GETS.get(type)));
		}
		if (SETS.containsKey(type)) {
			String[] set = SETS.get(type);
			req.remove("sess");
			if (type.equals("ccm_record_task_set") && req.getJSONObject("task").has("sch")) {
				settings.getJSONObject("record_task").getJSONObject("task").remove("sch");
			}
			merge(settings.getJSONObject(set[0]), req);
			return configured(dev, set[1]);
		}
		JSONObject reply = new JSONObject();
		String host = exchange.getRequestHeaders().getFirst("Host");
		switch (type) {
		case "ccm_dev_info_get":
			return summary(dev, true);
		case "ccm_nick_set":
			dev.put("nick", req.optString("nick"));
			return configured(dev, "CcmSetDeviceNick");
		case "ccm_pwd_set":
			JSONObject user = req.getJSONObject("user");
			String field = user.optInt("guest") == 1 ? "guest_pwd" : "pwd";
			String newPwd = CloudServer.decrypt(user.optString("pwd"), shareKey);
			if (!dev.getString(field).equals(CloudServer.decrypt(user.optString("old_pwd"), shareKey))
					|| newPwd == null) {
				return CloudServer.error(CloudServer.PASS_INVALID);
			}
			dev.put(field, newPwd);
			return configured(dev, "CcmSetUser");
		case "ccm_cap_get":
			return reply.put("cap", dev.optString("cap"));
		case "ccm_play":
		case "ccm_talk":
		case "ccm_replay":
			if (!"Online".equals(dev.optString("stat"))) {
				return CloudServer.error(DEVICE_OFFLINE);
			}
			String url = req.getJSONObject("setup").getJSONObject("trans").optString("proto") + "://"
					+ host + "/" + sn + "/" + (type.equals("ccm_talk") ? "talk" : req.optString("token"));
			return type.equals("ccm_replay") ? reply.put("url", url)
					: reply.put("uri", new JSONObject().put("url", url));
		case "ccm_snapshot":
			if (!"Online".equals(dev.optString("stat"))) {
				return CloudServer.error(DEVICE_OFFLINE);
			}
			String token = sn + "-snap-" + (mPictures.size() + 1);
			mPictures.put(token, new JSONObject().put("token", token).put("sn", sn).put("width", 320)
					.put("height", 240).put("color", "#5b8c3a"));
			addMessage(dev, "snapshot", "snapshot", new JSONArray().put(
					new JSONObject().put("n", "img_token").put("v", token)));
			return reply.put("token", token).put("uri", new JSONObject().put("url",
					"http://" + host + "/ccm/ccm_pic_get.js?token=" + token));
		case "ccm_segs_get":
			JSONObject camera = device(owned, req.optString("sn"));
			if (camera == null) {
				return CloudServer.error(DEVICE_INVALID);
			}
			JSONArray segs = segments(camera, req.optLong("start_time"), req.optLong("end_time"));
			return "segs2".equals(camera.optString("segs_format")) ? reply.put("segs2", records(segs))
					: reply.put("segs", hexTimes(segs));
		case "ccm_msg_get":
			return messages(dev, req);
		case "ccm_disk_ctl":
			merge(settings.getJSONObject("disk").getJSONArray("disks").getJSONObject(0),
					new JSONObject().put("conf", req.getJSONObject("conf")));
			return configured(dev, "CcmSetDisk");
		case "ccm_ntp_set":
			JSONObject ntp = settings.getJSONObject("ntp").getJSONObject("info");
			ntp.put("auto_sync_enable", req.optInt("auto_sync"));
			ntp.getJSONArray("manual").getJSONObject(0).put("ip", req.getJSONObject("manual").optString("ip"));
			return configured(dev, "CcmSetNtp");
		case "ccm_date_set":
			merge(settings.getJSONObject("date"), new JSONObject().put("utc_date", req.getJSONObject("utc_date")));
			settings.getJSONObject("ntp").getJSONObject("info").put("timezone", req.optString("timezone"));
			return configured(dev, "CcmSetSystemDateAndTime");
		case "ccm_net_set":
			JSONObject info = req.getJSONObject("info");
			JSONObject net = settings.getJSONObject("net").getJSONObject("info");
			JSONObject ifs = info.getJSONObject("ifs");
			JSONArray stored = net.getJSONArray("ifs");
			for (int i = 0; i < stored.length(); i++) {
				if (stored.getJSONObject(i).optString("token").equals(ifs.optString("token"))) {
					merge(stored.getJSONObject(i), ifs);
				}
			}
			if (info.has("dns")) {
				merge(net.getJSONObject("dns"), info.getJSONObject("dns"));
			}
			configured(dev, "CcmSetNetworkInfo");
			return reply.put("reboot_needed", 1);
		case "ccm_alert_action_set":
			JSONObject action = settings.getJSONObject("alert_action");
			if (req.has("actions")) {
				JSONObject changed = req.getJSONObject("actions");
				JSONArray actions = action.getJSONArray("actions");
				for (int i = 0; i < actions.length(); i++) {
					if (actions.getJSONObject(i).optString("token").equals(changed.optString("token"))) {
						merge(actions.getJSONObject(i), changed);
					}
				}
			}
			action.put("enable", req.optInt("enable"));
			if (req.has("sch")) {
				action.put("sch", req.getJSONObject("sch"));
			}
			return configured(dev, "CcmSetAlertAction");
		case "ccm_curise_set":
			return cruise(dev, req.optString("type"), req.optInt("index"));
		case "ccm_ptz_ctl":
			JSONObject panTilt = req.getJSONObject("trans").getJSONObject("pan_tilt");
			JSONObject ptz = settings.getJSONObject("ptz");
			for (String axis : new String[] { "x", "y", "z" }) {
				ptz.put(axis, ptz.optInt(axis) + panTilt.optInt(axis));
			}
			return reply;
		case "ccm_upgrade":
			JSONObject upgrade = settings.getJSONObject("upgrade");
			upgrade.put("_cur_ver", upgrade.optString("_valid_ver")).put("stat", "finish").put("progress", 100);
			dev.put("img_ver", upgrade.optString("_valid_ver"));
			addMessage(dev, "upgrade", "finish", new JSONArray());
			return reply;
		case "ccm_restore":
			JSONObject defaults = copy(mServer.mSeed.getJSONObject("settings"));
			if (req.optInt("backup") == 1) {
				defaults.put("net", settings.getJSONObject("net"));
			}
			dev.put("settings", defaults);
			addMessage(dev, "config", "restore", new JSONArray());
			return reply;
		case "ccm_reboot":
			addMessage(dev, "reboot", "start", new JSONArray());
			return reply;
		case "ccm_uart_set":
			return uart(dev, req.optString("cmd"));
		case "ccm_ipcs_get":
			return reply.put("ipcs", dev.optJSONArray("ipcs"));
		case "ccm_box_get":
			return boxInfo(dev, device(owned, req.optString("sn")), req);
		case "ccm_box_set":
			if (!"ctrl".equals(req.optString("cmd")) || !dev.has("ipcs")) {
				return CloudServer.error(CMD_INVALID);
			}
			JSONArray ipcs = dev.getJSONArray("ipcs");
			for (int i = 0; i < ipcs.length(); i++) {
				if (ipcs.getJSONObject(i).optString("sn").equals(req.optString("sn"))) {
					ipcs.remove(i);
					return configured(dev, "CcmSetBox");
				}
			}
			return CloudServer.error(DEVICE_INVALID);
		case "ccm_box_login":
			req.remove("sess");
			JSONObject box = settings.getJSONObject("box_conf");
			merge(box.getJSONObject("conf"), req);
			box.put("connect", req.optInt("enable"));
			return configured(dev, "CcmSetBoxLogin");
		}
		return CloudServer.error("ccms.type.unknown");
	}

	/** The device of sn when the account holds it, or holds the box it belongs to. */
	JSONObject device(JSONArray owned, String sn) throws JSONException {
		for (int i = 0; i < owned.length(); i++) {
			JSONObject dev = mDevices.get(owned.getString(i));
			if (dev.getString("sn").equals(sn)) {
				return dev;
			}
			JSONArray ipcs = dev.optJSONArray("ipcs");
			for (int j = 0; ipcs != null && j < ipcs.length(); j++) {
				if (ipcs.getJSONObject(j).optString("sn").equals(sn)) {
					return mDevices.get(sn);
				}
			}
		}
		return null;
	}

	static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private JSONObject addDevice(JSONObject req, JSONArray owned, String shareKey) throws JSONException {
		JSONObject dev = mDevices.get(req.optString("sn"));
		if (dev == null) {
			return CloudServer.error(DEVICE_INVALID);
		}
		if (contains(owned, dev.getString("sn"))) {
			return CloudServer.error(DEVICE_EXISTED);
		}
		if (!dev.getString("pwd").equals(CloudServer.decrypt(req.optString("pwd"), shareKey))) {
			return CloudServer.error(CloudServer.PASS_INVALID);
		}
		owned.put(dev.getString("sn"));
		return new JSONObject().put("info", summary(dev, false));
	}

	/** The device as the device list gives it, or as its info (with mfc, model, logo). */
	private JSONObject summary(JSONObject dev, boolean info) throws JSONException {
		JSONObject summary = new JSONObject();
		for (String key : new String[] { "sn", "model", "nick", "mfc", "img_ver", "stat", "type", "addr" }) {
			summary.put(key, dev.opt(key));
		}
		JSONArray messages = dev.getJSONArray("messages");
		int max = -1;
		int min = -1;
		for (int i = 0; i < messages.length(); i++) {
			int id = messages.getJSONObject(i).getInt("msg_id");
			max = Math.max(max, id);
			min = min < 0 ? id : Math.min(min, id);
		}
		String[][] params = info ? new String[][] { { "s.mfc", dev.optString("mfc") },
				{ "model", dev.optString("model") }, { "s.logo", dev.optString("logo") } }
				: new String[][] { { "s.maxid", "" + max }, { "s.minid", "" + min },
						{ "s.sdcard", dev.optString("sdcard") }, { "s.wifs", dev.optString("wifs") },
						{ "s.eifs", dev.optString("eifs") }, { "s.exsw", dev.optString("exsw") },
						{ "s.spv", dev.optString("spv") }, { "s.ubx", dev.optString("ubx") },
						{ "s.wifq", dev.optString("wifq") } };
		JSONArray p = new JSONArray();
		for (String[] param : params) {
			p.put(new JSONObject().put("n", param[0]).put("v", param[1]));
		}
		return summary.put("p", p);
	}

	private JSONObject configured(JSONObject dev, String code) throws JSONException {
		addMessage(dev, "config", code, new JSONArray());
		return new JSONObject();
	}

	private void addMessage(JSONObject dev, String type, String code, JSONArray p) throws JSONException {
		JSONArray messages = dev.getJSONArray("messages");
		int id = 1;
		for (int i = 0; i < messages.length(); i++) {
			id = Math.max(id, messages.getJSONObject(i).getInt("msg_id") + 1);
		}
		JSONObject message = new JSONObject().put("msg_id", id).put("type", type).put("code", code)
				.put("date", System.currentTimeMillis() / 1000).put("sn", dev.getString("sn"))
				.put("user", "").put("p", p);
		messages.put(message);
		mServer.publish(dev.getString("sn"), message);
	}

	/**
	 * Messages from the newest down, starting at msg_id start (0: the newest), at most counts,
	 * of type filter when one is given.
	 */
	private JSONObject messages(JSONObject dev, JSONObject req) throws JSONException {
		JSONArray all = dev.getJSONArray("messages");
		JSONArray picked = new JSONArray();
		int start = req.optInt("start");
		for (int i = all.length() - 1; i >= 0 && picked.length() < req.optInt("counts"); i--) {
			JSONObject message = copy(all.getJSONObject(i));
			if ((start <= 0 || message.getInt("msg_id") <= start)
					&& (!req.has("filter") || req.optString("filter").equals(message.optString("type")))) {
				picked.put(message.put("sn", dev.getString("sn")));
			}
		}
		int max = all.length() == 0 ? 0 : all.getJSONObject(all.length() - 1).getInt("msg_id");
		int min = all.length() == 0 ? 0 : all.getJSONObject(0).getInt("msg_id");
		return new JSONObject().put("max_id", max).put("min_id", min).put("total", all.length())
				.put("bound", picked.length()).put("messages", picked);
	}

	private JSONArray segments(JSONObject dev, long start, long end) throws JSONException {
		JSONArray all = dev.getJSONArray("segs");
		JSONArray picked = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject seg = all.getJSONObject(i);
			if (seg.getLong("etm") >= start && (end <= 0 || seg.getLong("stm") <= end)) {
				picked.put(seg);
			}
		}
		return picked;
	}

	/** Segments as 28-char records: cid 4, sid 4, stm 8, etm 8 and f 4 bytes, big-endian. */
	private static String records(JSONArray segs) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < segs.length(); i++) {
			JSONObject seg = segs.getJSONObject(i);
			ByteBuffer record = ByteBuffer.allocate(28).putInt(seg.getInt("cid")).putInt(seg.getInt("sid"))
					.putLong(seg.getLong("stm")).putLong(seg.getLong("etm")).putInt(seg.getInt("f"));
			for (byte b : record.array()) {
				sb.append((char) (b & 0xff));
			}
		}
		return sb.toString();
	}

	private static JSONArray hexTimes(JSONArray segs) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < segs.length(); i++) {
			JSONObject seg = copy(segs.getJSONObject(i));
			seg.put("stm", "0x" + Long.toHexString(seg.getLong("stm")));
			seg.put("etm", "0x" + Long.toHexString(seg.getLong("etm")));
			out.put(seg);
		}
		return out;
	}

	/**
	 * A box's cameras, and for the camera of the request its segments in the time range, as
	 * records, as comma lists (segs_sdc) and as the days that have recordings (date_infos: the
	 * day's 0:00 in seconds, info 1).
	 */
	private JSONObject boxInfo(JSONObject box, JSONObject camera, JSONObject req) throws JSONException {
		JSONObject reply = new JSONObject().put("ipcs", box.optJSONArray("ipcs"));
		if (camera == null) {
			return reply;
		}
		JSONArray segs = segments(camera, req.optLong("start_time"), req.optLong("end_time"));
		JSONObject sdc = new JSONObject().put("record_num", segs.length());
		for (String key : new String[] { "cid", "sid", "stm", "etm", "f" }) {
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < segs.length(); i++) {
				values.add("0x" + Long.toHexString(segs.getJSONObject(i).getLong(key)));
			}
			sdc.put(key, String.join(",", values));
		}
		Set<Long> days = new TreeSet<Long>();
		for (int i = 0; i < segs.length(); i++) {
			days.add(segs.getJSONObject(i).getLong("stm") / 86400 * 86400);
		}
		JSONArray dateInfos = new JSONArray();
		for (long day : days) {
			dateInfos.put(new JSONObject().put("date", day).put("info", 1));
		}
		return reply.put("segs", hexTimes(segs)).put("segs_sdc", sdc).put("date_infos", dateInfos);
	}

	/** Cruise: "add" keeps the current pan/tilt as point index, "del" drops it, "start"/"stop". */
	private JSONObject cruise(JSONObject dev, String type, int index) throws JSONException {
		JSONObject settings = dev.getJSONObject("settings");
		JSONObject info = settings.getJSONObject("curise").getJSONObject("curise_info");
		JSONArray points = info.getJSONArray("points");
		for (int i = 0; i < points.length(); i++) {
			if (points.getJSONObject(i).getInt("index") == index && (type.equals("add") || type.equals("del"))) {
				points.remove(i);
				break;
			}
		}
		if (type.equals("add")) {
			JSONObject ptz = settings.getJSONObject("ptz");
			points.put(new JSONObject().put("enable", 1).put("index", index).put("x", ptz.optInt("x"))
					.put("y", ptz.optInt("y")));
		} else if (type.equals("start") || type.equals("stop")) {
			info.put("enable", type.equals("start") ? 1 : 0);
		} else if (!type.equals("del")) {
			return CloudServer.error(CMD_INVALID);
		}
		return configured(dev, "CcmSetCurise");
	}

	/** Commands to the air box over its serial line: "cmd=ctrl,code=<query|fan|purify_mode>,value=v". */
	private JSONObject uart(JSONObject dev, String cmd) throws JSONException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : cmd.trim().split(",")) {
			String[] kv = field.split("=", 2);
			fields.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		JSONObject ubx = dev.getJSONObject("settings").getJSONObject("ubx");
		String code = fields.get("code");
		if (!"1".equals(dev.optString("ubx")) || !"ctrl".equals(fields.get("cmd"))) {
			return CloudServer.error(CMD_INVALID);
		}
		if ("fan".equals(code) || "purify_mode".equals(code)) {
			ubx.put(code, fields.get("value"));
			return configured(dev, "CcmSetUbx");
		}
		return "query".equals(code) ? copy(ubx) : CloudServer.error(CMD_INVALID);
	}

	/** The picture as PNG (flag 0) or as {frame: base64 H.264 key frame} (flag 1); null: none. */
	private Object picture(JSONObject pic, int flag) throws Exception {
		if (pic == null) {
			return flag == 0 ? null : CloudServer.error("ccms.pic.unknown");
		}
		int width = pic.getInt("width");
		int height = pic.getInt("height");
		Color color = Color.decode(pic.getString("color"));
		if (flag == 0) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					image.setRGB(x, y, color.getRGB());
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		}
		Picture rgb = Picture.create(width, height, ColorSpace.RGB);
		byte[] data = rgb.getPlaneData(0);
		for (int i = 0; i < width * height; i++) {
			data[3 * i] = (byte) (color.getRed() - 128);
			data[3 * i + 1] = (byte) (color.getGreen() - 128);
			data[3 * i + 2] = (byte) (color.getBlue() - 128);
		}
		Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
		ByteBuffer frame = H264Encoder.createH264Encoder().encodeIDRFrame(yuv,
				ByteBuffer.allocate(width * height * 3));
		byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);
		return new JSONObject().put("frame", Base64.getEncoder().encodeToString(bytes));
	}

	static JSONObject copy(JSONObject object) throws JSONException {
		return new JSONObject(object.toString());
	}

	/** Puts each key of changes into target, merging nested objects. */
	static void merge(JSONObject target, JSONObject changes) throws JSONException {
		Iterator<String> keys = changes.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = changes.get(key);
			if (value instanceof JSONObject && target.opt(key) instanceof JSONObject) {
				merge(target.getJSONObject(key), (JSONObject) value);
			} else if (value instanceof JSONObject && target.has(key)) {
				// a plain "1" that the query reader took for an object's marker: it and its siblings
				target.put(key, "1");
				JSONObject siblings = new JSONObject();
				for (Iterator<String> subs = ((JSONObject) value).keys(); subs.hasNext();) {
					String sub = subs.next();
					siblings.put(key + "_" + sub, ((JSONObject) value).get(sub));
				}
				merge(target, siblings);
			} else {
				target.put(key, value);
			}
		}
	}
}
