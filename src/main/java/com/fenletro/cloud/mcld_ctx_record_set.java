/*
 * Adds enable and full_time ints plus an array of mcld_cls_wtime entries.
 */
package com.fenletro.cloud;

class mcld_ctx_record_set extends mcld_ctx {
    int enable;
    int full_time;
    mcld_cls_wtime times[];
};
