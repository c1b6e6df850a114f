/*
 * Adds nothing to mcld_ret; its type is all it carries.
 */
package com.fenletro.cloud;

class mcld_ret_alarm_mask_set extends mcld_ret {
};
