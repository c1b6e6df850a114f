/*
 * Adds one int, enable, to the fields inherited from mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_exsw_set extends mcld_ctx {
    int enable;
};
