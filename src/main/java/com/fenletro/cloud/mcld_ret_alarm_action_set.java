/*
 * Adds nothing to mcld_ret; only the class itself differs.
 */
package com.fenletro.cloud;

class mcld_ret_alarm_action_set extends mcld_ret {
};
