/*
 * Holds one array of mcld_cls_segs entries named list_cls_segs.
 */
package com.fenletro.cloud;

class mcld_ret_play_segs_get extends mcld_ret {
    mcld_cls_segs list_cls_segs[];
};
