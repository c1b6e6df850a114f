/*
 * Adds one string, ipc_sn, to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_box_set extends mcld_ctx {
    String ipc_sn;
};
