/*
 * Adds nothing to mcld_ret; only its type sets it apart.
 */
package com.fenletro.cloud;

class mcld_ret_account_passwd_reset extends mcld_ret {
};
