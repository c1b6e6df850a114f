/*
 * Adds nothing to mcld_ret; the subclass type is its only content.
 */
package com.fenletro.cloud;

class mcld_ret_account_recovery extends mcld_ret {
};
