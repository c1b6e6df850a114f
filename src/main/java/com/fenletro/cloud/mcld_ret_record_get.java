/*
 * Holds the recording fields of mcld_ctx_record_set plus an sd_ready int.
 */
package com.fenletro.cloud;

class mcld_ret_record_get extends mcld_ret {
    int enable;
    int full_time;
    mcld_cls_wtime times[];
    int sd_ready;
};
