/*
 * Subclass of mcld_ret for setting time, declaring no members of its own.
 */
package com.fenletro.cloud;

class mcld_ret_time_set extends mcld_ret
{
}
