/*
 * Holds the same dns object and network array that mcld_ctx_net_set carries.
 */
package com.fenletro.cloud;

class mcld_ret_net_get extends mcld_ret {
    mcld_cls_dns dns;
    mcld_cls_network networks[];
};
