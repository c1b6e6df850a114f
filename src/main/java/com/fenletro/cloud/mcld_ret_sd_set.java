/*
 * Adds nothing to mcld_ret; its class is the only content.
 */
package com.fenletro.cloud;

class mcld_ret_sd_set extends mcld_ret {
};
