/*
 * Adds nothing to mcld_ret; the subclass type is what it carries.
 */
package com.fenletro.cloud;

class mcld_ret_exsw_set extends mcld_ret {
};
