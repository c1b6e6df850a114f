/*
 * Holds the client state of the cloud protocol. mPdef maps message types per protocol version, and
 * mDh keeps each key exchange as prime, root and secret under an index handle. The nid methods
 * join a hex session or key-exchange id and sequence number with an MD5 signature over the share
 * key, and the DES and decode helpers prepare the values a request carries.
 */
package com.fenletro.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's half of the cloud protocol: message conversion by the protocol definition
 * (raw/mipc_pdef), Diffie-Hellman key exchange, password encryption and the nid that signs each
 * request.
 */
public class MEncrypt {
	private JSONObject mPdef = new JSONObject();
	private final List<BigInteger[]> mDh = new ArrayList<BigInteger[]>();
	private final SecureRandom mRandom = new SecureRandom();

	/**
	 * @param pdef JSON object holding, for each protocol version, a map from message type to the
	 *            type sent on the wire
	 */
	public void init(String pdef) {
		try {
			// When the text is unreadable, mPdef keeps its earlier value, empty at first, so every
			// type converts to itself.
			mPdef = new JSONObject(pdef);
		} catch (Exception e) {
			MLog.e("mipc_pdef unreadable");
		}
	}

	public String msg_convert_type(String type, int spv) {
		// The version is the key as text, so spv 1 looks in "1"; a missing version or type returns
		// type unchanged.
		JSONObject types = mPdef.optJSONObject(String.valueOf(spv));
		return types != null ? types.optString(type, type) : type;
	}

	/**
	 * @return the message as strict JSON, or null when it can't be parsed
	 */
	public String msg_convert_json(String type, String json, int spv) {
		try {
			return new JSONObject(json).toString();
		} catch (JSONException e) {
			MLog.e("msg_convert_json " + type + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Starts a key exchange on the decimal prime and root and returns its handle.
	 */
	public synchronized int dh_create(String prime, String root) {
		BigInteger p = new BigInteger(prime);
		// A random number below 2^(bitLength-1), plus one, so the secret is at least 1 and below
		// the prime: for a 5-bit prime it lies in 1 to 16.
		BigInteger secret = new BigInteger(p.bitLength() - 1, mRandom).add(BigInteger.ONE);
		mDh.add(new BigInteger[] { p, new BigInteger(root), secret });
		// Handles are list indexes, and entries are never removed, so a handle stays valid for the
		// life of this object.
		return mDh.size() - 1;
	}

	public synchronized String dh_get_public_key(int handle) {
		BigInteger[] dh = mDh.get(handle);
		// root^secret mod prime, in decimal, sent to the other side.
		return dh[1].modPow(dh[2], dh[0]).toString();
	}

	public synchronized String dh_get_share_key(int handle, String publicKey) {
		BigInteger[] dh = mDh.get(handle);
		// Both sides reach the same value: the other side's public key raised to this secret, mod
		// the prime.
		return new BigInteger(publicKey).modPow(dh[2], dh[0]).toString();
	}

	public byte[] md5_ex_encrypt(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * DES/ECB of data zero-padded to whole blocks, keyed by the first 8 bytes of key.
	 */
	public String mdes_enc_hex(byte[] data, byte[] key) {
		try {
			// Rounds the length up to whole 8-byte blocks with zero fill: 5 bytes give 8, 9 give
			// 16, and 0 gives an empty block and an empty hex string.
			byte[] block = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, block, 0, data.length);
			byte[] desKey = new byte[8];
			// A key shorter than 8 bytes is zero-padded; any bytes past the eighth are ignored.
			System.arraycopy(key, 0, desKey, 0, Math.min(8, key.length));
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES"));
			return hex(cipher.doFinal(block));
		} catch (Exception e) {
			MLog.e("mdes_enc_hex: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The nid of a session: its id, the request sequence and an MD5 signature by the share key.
	 */
	public String nid_encode(String shareKey, long sid, int seq) {
		// 16 hex digits of the id and 8 of the sequence, so sid 255 and seq 1 give
		// "00000000000000ff00000001". The signature adds the first 16 hex digits of MD5(shareKey +
		// body), for 40 characters in all. getBytes uses the platform's default charset.
		String body = String.format("%016x%08x", sid, seq);
		return body + hex(md5_ex_encrypt((shareKey + body).getBytes())).substring(0, 16);
	}

	/**
	 * The nid of a key exchange, signed the same way as nid_encode.
	 */
	public String nid_encode_by_lid(String shareKey, long lid, int seq) {
		return nid_encode(shareKey, lid, seq);
	}

	/**
	 * Fills out from a comma-separated list of numbers (decimal, or hex with 0x).
	 */
	public void sdcDecode(String text, int[] out) {
		String[] items = text.split(",");
		for (int i = 0; i < out.length && i < items.length; i++) {
			// Long.decode also reads a leading 0 as octal, so "010" gives 8. intValue keeps the
			// low 32 bits, so "0xffffffff" gives -1. Slots past the last item keep their values,
			// extra items are ignored, and a bad item throws NumberFormatException.
			out[i] = Long.decode(items[i].trim()).intValue();
		}
	}

	public void sdcDecode(String text, long[] out) {
		String[] items = text.split(",");
		for (int i = 0; i < out.length && i < items.length; i++) {
			out[i] = Long.decode(items[i].trim());
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Two lowercase digits per byte; the mask keeps negative bytes from printing as eight
			// digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
