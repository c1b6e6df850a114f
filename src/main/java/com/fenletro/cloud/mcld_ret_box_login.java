/*
 * Adds nothing to mcld_ret; only its own type is new.
 */
package com.fenletro.cloud;

class mcld_ret_box_login extends mcld_ret {
};
