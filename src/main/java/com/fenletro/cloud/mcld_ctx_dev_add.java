/*
 * Adds a device sn and its password string to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_dev_add extends mcld_ctx {
    String sn;
    String passwd;
};
