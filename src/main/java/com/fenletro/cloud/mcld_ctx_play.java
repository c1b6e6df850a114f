/*
 * Adds a token string and a protocol string to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_play extends mcld_ctx {
    String token;
    String protocol;
};
