/*
 * Adds nothing to mcld_ret; its class is its only content.
 */
package com.fenletro.cloud;

class mcld_ret_cache_clear extends mcld_ret {
};
