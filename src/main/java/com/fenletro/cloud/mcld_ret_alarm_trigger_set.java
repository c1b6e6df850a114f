/*
 * Adds nothing to mcld_ret; only its type tells it apart.
 */
package com.fenletro.cloud;

class mcld_ret_alarm_trigger_set extends mcld_ret {
};
