/*
 * Adds nothing to mcld_ret; only the class itself is new.
 */
package com.fenletro.cloud;

class mcld_ret_dev_add extends mcld_ret {
};
