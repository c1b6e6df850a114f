/*
 * Adds nothing to mcld_ret; its own type is all it adds.
 */
package com.fenletro.cloud;

class mcld_ret_reboot extends mcld_ret {
};
