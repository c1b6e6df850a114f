/*
 * Holds four arrays: ipcs, segs, segs_sdc and date_infos.
 */
package com.fenletro.cloud;

class mcld_ret_box_get extends mcld_ret {
    mcld_cls_ipcs ipcs[];
    mcld_cls_segs segs[];
    mcld_cls_segs segs_sdc[];
    mcld_cls_date_infos date_infos[];
};
