package com.fenletro.cloud;

/**
 * Adds user and passwd. sn, handler and timeout come from mcld_ctx.
 */
class mcld_ctx_account_active extends mcld_ctx {
//用户注册时，需要用到的激活账户号码
	// user : in
	// passwd: in

	String user;
	String passwd;
};
