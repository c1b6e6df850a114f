/*
 * Adds one token string to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_snapshot_get extends mcld_ctx {
    String token;
};
