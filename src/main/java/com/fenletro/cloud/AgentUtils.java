/*
 * Small static helpers for the agent: a default stream token, mapping of server error texts onto
 * the agent's codes, string splitting, and int and long values read from byte arrays in either
 * byte order.
 */
package com.fenletro.cloud;

import java.util.ArrayList;
import java.util.List;

public class AgentUtils {
	private static final String DEFAULT_TOKEN = "p0";

	// synonyms the servers send, and the code that the agent knows them by
	private static final String[][] ERR_SYNONYMS = {
			{ "invalid sid", mcld_agent.err_sid_invalid },
			{ "invalid nid", mcld_agent.err_nid_invalid },
			{ "invalid lid", mcld_agent.err_lid_invalid },
			{ "InvalidSession", mcld_agent.err_sess_invalid },
			{ "invalid qid", mcld_agent.err_qid_invalid },
			{ "Invalid user", mcld_agent.err_user_unknown },
			{ "Invalid pass", mcld_agent.err_pass_invalid } };

	/**
	 * The stream token of a request; the first stream when none is given.
	 */
	public static String getToken(String token) {
		return (token == null || token.length() == 0) ? DEFAULT_TOKEN : token;
	}

	/**
	 * Case-insensitive. Both the server's synonym and the code itself map to the code, so "INVALID
	 * SID" and err_sid_invalid give the same result. Unmatched text comes back unchanged, and null
	 * stays null because equalsIgnoreCase(null) is false.
	 */
	public static String err_adjust(String result) {
		for (String[] synonym : ERR_SYNONYMS) {
			if (synonym[0].equalsIgnoreCase(result) || synonym[1].equalsIgnoreCase(result)) {
				return synonym[1];
			}
		}
		return result;
	}

	/**
	 * Splits text at each sep, leaving out empty parts: "a,b," gives {"a", "b"}.
	 */
	public static String[] getSubStringArray(String text, String sep) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		// The <= lets the text after the last sep count as a part: in "a,b", indexOf finds nothing
		// from index 2, so end becomes 3 and "b" is kept. An empty text gives an empty array.
		while (start <= text.length()) {
			int end = text.indexOf(sep, start);
			if (end < 0) {
				end = text.length();
			}
			if (end > start) {
				parts.add(text.substring(start, end));
			}
			start = end + sep.length();
		}
		return parts.toArray(new String[parts.size()]);
	}

	/** Big-endian int of the first 4 bytes. */
	public static int byte2int(byte[] b) {
		// Fewer than 4 bytes are read as they stand: {1, 2} gives 258, the same as {0, 0, 1, 2}.
		return (int) byte2long(b, 4);
	}

	/** Big-endian long of the first 8 bytes. */
	public static long byte2long(byte[] b) {
		return byte2long(b, 8);
	}

	/** Little-endian int of the first 4 bytes. */
	public static int bytesToInt(byte[] b) {
		int value = 0;
		// Starts at the highest of the first four bytes, so {2, 1, 0, 0} gives 258, and a shorter
		// array uses only the bytes it has.
		for (int i = Math.min(4, b.length) - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}

	private static long byte2long(byte[] b, int size) {
		long value = 0;
		for (int i = 0; i < size && i < b.length; i++) {
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}
}
