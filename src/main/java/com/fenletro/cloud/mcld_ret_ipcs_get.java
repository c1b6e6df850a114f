/*
 * Holds one array of mcld_cls_ipcs entries on top of mcld_ret.
 */
package com.fenletro.cloud;

class mcld_ret_ipcs_get extends mcld_ret {
    mcld_cls_ipcs cls_ipcs[];
};
