/*
 * Extends mcld_ctx, so each instance gets the next id, and adds srv, user and passwd strings.
 */
package com.fenletro.cloud;

class mcld_ctx_account_create extends mcld_ctx {
	//输入
	String srv;
	String user;
	String passwd;
};
