/*
 * Maps an agent result code to a localized string by resource name, falling back to
 * mcs_unknown_error.
 */
package com.fenletro.cloud;

import android.content.Context;

import com.fenletro.util.MResource;

/**
 * Turns the result code of a request into the text shown to the user.
 */
public class ErrorUtils {
	/**
	 * Codes compare case-insensitively and the first matching row wins; err_device_invalid shares
	 * the text of an unknown user.
	 */
	private static final String[][] ERRORS = {
			{ mcld_agent.err_user_existed, "mcs_exist_user" },
			{ mcld_agent.err_user_unknown, "mcs_invalid_user" },
			{ mcld_agent.err_device_invalid, "mcs_invalid_user" },
			{ mcld_agent.err_pass_invalid, "mcs_invalid_password" },
			{ mcld_agent.err_user_inactive, "mcs_login_fail_inactive" },
			{ mcld_agent.err_exceed_device, "mcs_exceed_device" },
			{ mcld_agent.err_sdcard_notready, "mcs_sdcard_not_ready" },
			{ mcld_ret.ERR_TIMEOUT, "mcs_connect_timeout" },
			{ mcld_ret.ERR_NETWORK, "mcs_hint_check_network" },
			{ mcld_ret.ERR_SYSTEM, "mcs_system_err" },
			{ mcld_agent.err_system, "mcs_system_err" } };

	public static String getError(Context context, String result) {
		// A null result (success) or any unlisted code also ends here, because no row matches it.
		String name = "mcs_unknown_error";
		for (String[] error : ERRORS) {
			if (error[0].equalsIgnoreCase(result)) {
				name = error[1];
				break;
			}
		}
		return MResource.getStringValueByName(context, name);
	}
}
