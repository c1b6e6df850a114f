/*
 * Adds one mcld_cls_dns object and an array of mcld_cls_network to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_net_set extends mcld_ctx {
    mcld_cls_dns dns;
    mcld_cls_network networks[];
};
