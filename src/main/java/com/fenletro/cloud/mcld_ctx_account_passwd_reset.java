/*
 * mcld_ctx subclass adding user, old_passwd and new_passwd strings to the inherited sn, handler
 * and timeout.
 */
package com.fenletro.cloud;

class mcld_ctx_account_passwd_reset extends mcld_ctx
{
	String user;
	String old_passwd;
	String new_passwd;
};
