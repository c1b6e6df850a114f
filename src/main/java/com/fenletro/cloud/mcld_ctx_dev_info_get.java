/*
 * Adds one field, the sn string, on top of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_dev_info_get extends mcld_ctx {
    String sn;
};
