/*
 * Adds two integers, x and y, to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_ptz_ctrl extends mcld_ctx {
    int x;
    int y;
};
