/*
 * Filters the agent's replies. handleMessage drops an mcld_ret whose nonzero ctx_id differs from
 * the shared static sRequestId, and passes every other message to handleMsg, which subclasses
 * override.
 */
package com.fenletro.cloud;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the agent's replies for a screen. A reply that names a request other than the current
 * one (McldActivity.setRequestId) is stale and dropped; the others go to handleMsg.
 */
public class AgentHandler extends Handler {
	static long sRequestId;

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof mcld_ret) {
			long id = ((mcld_ret) msg.obj).ctx_id;
			// Example: with sRequestId 7, a reply with ctx_id 5 is dropped, while a reply with
			// ctx_id 7 or 0 goes on, as does any message that is not an mcld_ret.
			if (id != 0 && id != sRequestId) {
				return;
			}
		}
		handleMsg(msg);
	}

	public void handleMsg(Message msg) {
	}
}
