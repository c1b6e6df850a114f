/*
 * Adds nothing to mcld_ret; only its type tells it apart.
 */
package com.fenletro.cloud;

class mcld_ret_restore extends mcld_ret {
};
