/*
 * Adds nothing to mcld_ret; only its type differs from the base.
 */
package com.fenletro.cloud;

class mcld_ret_devs_refresh extends mcld_ret {
};
