/*
 * Subclass of mcld_ret for ubx set, declaring no members of its own.
 */
package com.fenletro.cloud;

class mcld_ret_ubx_set extends mcld_ret
{
}
