/*
 * Adds nothing to mcld_ret; only its type sets it apart.
 */
package com.fenletro.cloud;

class mcld_ret_osd_set extends mcld_ret {
};
