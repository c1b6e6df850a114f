/*
 * Subclass of mcld_ret for upgrade set, declaring no members of its own.
 */
package com.fenletro.cloud;

class mcld_ret_upgrade_set extends mcld_ret
{
}
