/*
 * STAND-IN: a small replacement of the cloud camera service for tests and for trying the app.
 * The real service commands cameras and can't be had here. This one answers the app's requests
 * over HTTP on 127.0.0.1 from state kept in memory, seeded from standin/seed.json: accounts,
 * devices with their settings, messages, segments and pictures. Cameras.java answers the device
 * requests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
	static final String NID_INVALID = "accounts.nid.invalid";
	static final String LID_INVALID = "accounts.lid.invalid";
	static final String USER_UNKNOWN = "accounts.user.unknown";
	static final String USER_EXISTED = "accounts.user.existed";
	static final String PASS_INVALID = "accounts.pass.invalid";
	static final String QID_INVALID = "err.mmq.qid.invalid";

	private final HttpServer mHttp;
	private final SecureRandom mRandom = new SecureRandom();
	final JSONObject mSeed;
	/** user -> {pass: md5 hex, devices: [sn]} */
	final Map<String, JSONObject> mAccounts = new LinkedHashMap<String, JSONObject>();
	/** key exchanges: lid -> share key */
	private final Map<Long, String> mLids = new HashMap<Long, String>();
	/** sessions: sid -> {user, key, spv} */
	private final Map<Long, String[]> mSessions = new HashMap<Long, String[]>();
	/** message queues: qid -> {user, items} */
	final Map<String, JSONObject> mQueues = new HashMap<String, JSONObject>();
	final Cameras mCameras;

	private CloudServer(JSONObject seed) throws IOException, JSONException {
		mSeed = seed;
		JSONArray accounts = seed.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = new JSONObject(accounts.getJSONObject(i).toString());
			mAccounts.put(account.getString("user"), account);
		}
		mCameras = new Cameras(this);
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mHttp.setExecutor(Executors.newCachedThreadPool());
		mHttp.createContext("/", this::handle);
	}

	/** Starts a stand-in on 127.0.0.1 and a free port, with the state of the seed file. */
	public static CloudServer start() throws IOException, JSONException {
		InputStream in = CloudServer.class.getResourceAsStream("seed.json");
		CloudServer server = new CloudServer(new JSONObject(new String(in.readAllBytes(),
				StandardCharsets.UTF_8)));
		server.mHttp.start();
		return server;
	}

	public void stop() {
		mHttp.stop(0);
	}

	/** host:port, as the app's server setting takes it. */
	public String address() {
		return "127.0.0.1:" + mHttp.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = path.substring(path.lastIndexOf('/') + 1).replace(".js", "");
		Map<String, String> header = new HashMap<String, String>();
		JSONObject request = decodeQuery(exchange.getRequestURI().getRawQuery(), header);
		Object data;
		try {
			data = answer(type, request, header.get("hqid"), exchange);
		} catch (Exception e) {
			e.printStackTrace();
			data = "{\"result\":\"accounts.system\"}";
		}
		if (data == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String contentType = data instanceof byte[] ? "image/png" : "application/javascript";
		byte[] body = data instanceof byte[] ? (byte[]) data : ("cb({\"type\":\"" + type
				+ "_ack\",\"data\":" + data + "})").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Object answer(String type, JSONObject req, String qid, HttpExchange exchange)
			throws Exception {
		switch (type) {
		case "cmipcgw_get_req":
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
			return new JSONObject().put("server", new JSONObject()
					.put("signal", new JSONArray().put(host + "/ccm"))
					.put("mipcgw", new JSONArray().put(host + "/cmipcgw")));
		case "cacs_dh_req":
			return keyExchange(req);
		case "cacs_login_req":
			return login(req);
		case "cacs_reg_req":
			return register(req);
		case "mmq_create":
			return createQueue();
		case "mmq_pick":
			return pick(req);
		case "cacs_recovery_req":
		case "cacs_passwd_req":
			return accountRequest(type, req);
		}
		JSONObject sess = req.optJSONObject("sess");
		if (sess == null) {
			sess = req.optJSONObject("Session");
		}
		String nid = sess != null ? sess.optString("nid", sess.optString("Nid")) : req.optString("nid");
		String[] session = session(nid);
		if (session == null) {
			return error(NID_INVALID);
		}
		synchronized (this) {
			switch (type) {
			case "CcmGetDeviceRequest":
				return new JSONObject().put("spv", session[2]);
			case "cacs_logout_req":
				mSessions.remove(Long.parseLong(nid.substring(0, 16), 16));
				return new JSONObject();
			case "ccm_subscribe":
				JSONObject queue = mQueues.get(qid);
				if (queue == null) {
					return error(QID_INVALID);
				}
				queue.put("user", session[0]);
				return new JSONObject();
			}
			return mCameras.answer(type, req, mAccounts.get(session[0]), session[1], exchange);
		}
	}

	private synchronized JSONObject keyExchange(JSONObject req) throws JSONException {
		BigInteger prime = new BigInteger(req.getString("bnum_prime"));
		BigInteger secret = new BigInteger(prime.bitLength() - 1, mRandom).add(BigInteger.ONE);
		BigInteger shareKey = new BigInteger(req.getString("key_a2b")).modPow(secret, prime);
		long lid = newId();
		mLids.put(lid, shareKey.toString());
		return new JSONObject().put("key_b2a",
				new BigInteger(req.getString("root_num")).modPow(secret, prime).toString())
				.put("lid", "0x" + Long.toHexString(lid));
	}

	private synchronized JSONObject login(JSONObject req) throws Exception {
		String key = mLids.get(Long.decode(req.getString("lid")));
		if (key == null) {
			return error(LID_INVALID);
		}
		if (!key.equals(signer(req.optString("nid")))) {
			return error(NID_INVALID);
		}
		JSONObject account = mAccounts.get(req.optString("user"));
		if (account == null) {
			return error(USER_UNKNOWN);
		}
		if (!account.getString("pass").equals(decrypt(req.optString("pass"), key))) {
			return error(PASS_INVALID);
		}
		String spv = null;
		JSONArray param = req.optJSONArray("param");
		for (int i = 0; param != null && i < param.length(); i++) {
			if ("spv".equals(param.getJSONObject(i).optString("name"))) {
				spv = param.getJSONObject(i).optString("value");
			}
		}
		long sid = newId();
		mSessions.put(sid, new String[] { account.getString("user"), key, spv });
		return new JSONObject().put("sid", "0x" + Long.toHexString(sid))
				.put("seq", Integer.parseInt(req.getString("nid").substring(16, 24), 16));
	}

	private synchronized JSONObject register(JSONObject req) throws Exception {
		String key = mLids.get(Long.decode(req.getString("lid")));
		if (key == null) {
			return error(LID_INVALID);
		}
		String user = req.optString("user");
		if (mAccounts.containsKey(user)) {
			return error(USER_EXISTED);
		}
		String pass = decrypt(req.optString("pass"), key);
		if (pass == null) {
			return error(PASS_INVALID);
		}
		mAccounts.put(user, new JSONObject().put("user", user).put("pass", pass)
				.put("devices", new JSONArray()));
		return new JSONObject();
	}

	/**
	 * Recovery and password change. A password set is signed by a session; a recovery, or a reset
	 * that names its user, by the key of a key exchange. The old password must match.
	 */
	private synchronized JSONObject accountRequest(String type, JSONObject req) throws Exception {
		String nid = req.optString("nid");
		String[] session = session(nid);
		String key = session != null ? session[1] : signer(nid);
		if (key == null || (session == null && !mLids.containsValue(key))) {
			return error(NID_INVALID);
		}
		String user = req.has("user") ? req.getString("user") : session != null ? session[0] : null;
		if (user == null) {
			return error(NID_INVALID);
		}
		JSONObject account = mAccounts.get(user);
		if (account == null) {
			return error(USER_UNKNOWN);
		}
		if (type.equals("cacs_passwd_req")) {
			if (!account.getString("pass").equals(decrypt(req.optString("old_pass"), key))) {
				return error(PASS_INVALID);
			}
			String pass = decrypt(req.optString("new_pass"), key);
			if (pass == null) {
				return error(PASS_INVALID);
			}
			account.put("pass", pass);
		}
		return new JSONObject();
	}

	private synchronized JSONObject createQueue() throws JSONException {
		String qid = Long.toHexString(newId());
		mQueues.put(qid, new JSONObject().put("items", new JSONArray()));
		return new JSONObject().put("qid", qid);
	}

	/** Waits up to the timeout for messages of the queue's account and hands them all on. */
	private JSONObject pick(JSONObject req) throws Exception {
		JSONObject queue;
		synchronized (this) {
			queue = mQueues.get(req.optString("qid"));
		}
		if (queue == null) {
			return error(QID_INVALID);
		}
		long end = System.currentTimeMillis() + Math.min(req.optLong("timeout", 0), 60000);
		synchronized (queue) {
			while (queue.getJSONArray("items").length() == 0 && System.currentTimeMillis() < end) {
				queue.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			JSONArray items = queue.getJSONArray("items");
			queue.put("items", new JSONArray());
			return items.length() == 0 ? new JSONObject() : new JSONObject().put("items", items);
		}
	}

	/** Adds a message to the queues subscribed by accounts that hold the device or its box. */
	void publish(String sn, JSONObject message) throws JSONException {
		for (JSONObject queue : mQueues.values()) {
			JSONObject account = mAccounts.get(queue.optString("user"));
			if (account != null && mCameras.device(account.getJSONArray("devices"), sn) != null) {
				synchronized (queue) {
					queue.getJSONArray("items").put(message);
					queue.notifyAll();
				}
			}
		}
	}

	/** The session a nid is signed by, as {user, key, spv}, or null. */
	private synchronized String[] session(String nid) {
		if (nid == null || nid.length() != 40) {
			return null;
		}
		String[] session = mSessions.get(new BigInteger(nid.substring(0, 16), 16).longValue());
		return session != null && session[1].equals(signer(nid)) ? session : null;
	}

	/** The key of a session or key exchange whose signature the nid carries, or null. */
	private synchronized String signer(String nid) {
		if (nid == null || nid.length() != 40) {
			return null;
		}
		List<String> keys = new ArrayList<String>(mLids.values());
		for (String[] session : mSessions.values()) {
			keys.add(session[1]);
		}
		for (String key : keys) {
			if (md5Hex((key + nid.substring(0, 24)).getBytes()).startsWith(nid.substring(24))) {
				return key;
			}
		}
		return null;
	}

	private long newId() {
		return mRandom.nextLong() & 0x7fffffffffffffffL;
	}

	static JSONObject error(String code) throws JSONException {
		return new JSONObject().put("result", code);
	}

	/** The md5 hex that the app sent DES-encrypted with the share key, or null. */
	static String decrypt(String hex, String shareKey) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			byte[] key = new byte[8];
			byte[] keyBytes = shareKey.getBytes();
			System.arraycopy(keyBytes, 0, key, 0, Math.min(8, keyBytes.length));
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
			return hex(cipher.doFinal(data));
		} catch (Exception e) {
			return null;
		}
	}

	static String md5Hex(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Rebuilds the JSON object that the app flattened into the query: top-level keys start with
	 * 'd', nested keys join their parent's with '_', an object leaves a "1" marker before its
	 * keys, and an array gives its length in "<path>__x_countz_", then its items at <path>,
	 * <path>_1, <path>_2...
	 */
	static JSONObject decodeQuery(String rawQuery, Map<String, String> header) {
		List<String[]> params = new ArrayList<String[]>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (name.startsWith("h")) {
				header.put(name, value);
			} else {
				params.add(new String[] { name, value });
			}
		}
		try {
			return new QueryReader(params).object("d", null);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static class QueryReader {
		private final List<String[]> mParams;
		private int mPos;

		QueryReader(List<String[]> params) {
			mParams = params;
		}

		private boolean nextStartsWith(String prefix, String stop) {
			return mPos < mParams.size() && mParams.get(mPos)[0].startsWith(prefix)
					&& !mParams.get(mPos)[0].equals(stop);
		}

		JSONObject object(String prefix, String stop) throws JSONException {
			JSONObject object = new JSONObject();
			while (nextStartsWith(prefix, stop)) {
				String[] param = mParams.get(mPos++);
				String key = param[0].substring(prefix.length());
				if (key.endsWith("__x_countz_")) {
					String path = param[0].substring(0, param[0].length() - "__x_countz_".length());
					object.put(key.substring(0, key.length() - "__x_countz_".length()),
							array(path, Integer.parseInt(param[1])));
				} else if (param[1].equals("1") && nextStartsWith(param[0] + "_", stop)) {
					object.put(key, object(param[0] + "_", stop));
				} else {
					object.put(key, param[1]);
				}
			}
			return object;
		}

		private JSONArray array(String path, int length) throws JSONException {
			JSONArray array = new JSONArray();
			for (int i = 0; i < length && mPos < mParams.size(); i++) {
				String[] param = mParams.get(mPos++);
				String stop = i + 1 < length ? path + "_" + (i + 1) : null;
				if (param[1].equals("1") && nextStartsWith(param[0] + "_", stop)) {
					array.put(object(param[0] + "_", stop));
				} else {
					array.put(param[1]);
				}
			}
			return array;
		}
	}
}
