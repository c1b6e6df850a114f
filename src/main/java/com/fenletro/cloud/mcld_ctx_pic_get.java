/*
 * Adds an int flag and a token string to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_pic_get extends mcld_ctx {
    int flag;
    String token;
};
