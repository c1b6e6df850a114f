/*
 * Adds three sign-in error-code strings to mcld_ret: invalid user, invalid password and inactive
 * user.
 */
package com.fenletro.cloud;

class mcld_ret_account_active extends mcld_ret {
    public static final String ERR_INVALID_USER = "err.sign_in.user.invalid";
    public static final String ERR_INVALID_PASS = "err.sign_in.pass.invalid";
    public static final String ERR_INACTIVE_USER = "err.sign_in.user.inactive";

};
