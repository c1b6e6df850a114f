/*
 * Adds nothing to mcld_ret; the class type is all it carries.
 */
package com.fenletro.cloud;

class mcld_ret_notification_set extends mcld_ret {
};
