/*
 * Subclass of mcld_ret for sign-out, declaring no members of its own.
 */
package com.fenletro.cloud;

class mcld_ret_sign_out extends mcld_ret
{
}
