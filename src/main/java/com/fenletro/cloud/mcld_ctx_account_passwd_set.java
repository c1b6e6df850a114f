/*
 * mcld_ctx subclass adding an is_guest int plus old_passwd and new_passwd strings.
 */
package com.fenletro.cloud;

class mcld_ctx_account_passwd_set extends mcld_ctx
{
	int is_guest;
	String old_passwd;
	String new_passwd;
};
