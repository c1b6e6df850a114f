/*
 * Adds a single integer, z, to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_ptz_ubx_ctrl extends mcld_ctx {
    int z;
};
