/*
 * Adds three strings, sn, force_scan and tokens, to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_net_get extends mcld_ctx {
    String sn;
    String force_scan;
    String tokens;
};
