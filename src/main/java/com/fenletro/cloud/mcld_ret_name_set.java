/*
 * Adds nothing to mcld_ret; only the type tells it apart.
 */
package com.fenletro.cloud;

class mcld_ret_name_set extends mcld_ret {
};
