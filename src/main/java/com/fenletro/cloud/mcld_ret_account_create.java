/*
 * Adds one error-code constant, for a user that already exists, to mcld_ret.
 */
package com.fenletro.cloud;

class mcld_ret_account_create extends mcld_ret {
    public static final String ERR_USER_EXISTED = "err.regist.user,existed";
};
