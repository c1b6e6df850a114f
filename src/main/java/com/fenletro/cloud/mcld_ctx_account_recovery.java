/*
 * mcld_ctx subclass adding user and now_lang strings to the inherited sn, handler and timeout.
 */
package com.fenletro.cloud;

class mcld_ctx_account_recovery extends mcld_ctx{
	String user;
	String now_lang;
};
