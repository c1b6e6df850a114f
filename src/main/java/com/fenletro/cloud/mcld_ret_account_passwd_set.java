/*
 * Adds one error-code constant, for an invalid password, to mcld_ret.
 */
package com.fenletro.cloud;

class mcld_ret_account_passwd_set extends mcld_ret {
    public static final String ERR_INVALID_PASS = "err.pass.invalid";
};
