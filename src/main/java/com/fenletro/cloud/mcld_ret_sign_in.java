/*
 * Subclass of mcld_ret for sign-in that adds three error code constants: invalid user, invalid
 * password, inactive user.
 */
package com.fenletro.cloud;

class mcld_ret_sign_in extends mcld_ret
{
  public static final String ERR_INVALID_USER = "err.sign_in.user.invalid";
  public static final String ERR_INVALID_PASS = "err.sign_in.pass.invalid";
  public static final String ERR_INACTIVE_USER = "err.sign_in.user.inactive";
}
