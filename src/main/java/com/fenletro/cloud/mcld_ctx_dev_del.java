/*
 * Adds one field, the sn string, to what mcld_ctx holds.
 */
package com.fenletro.cloud;

class mcld_ctx_dev_del extends mcld_ctx {
    String sn;
};
