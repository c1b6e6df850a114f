/*
 * Adds a device sn, a start and end time as longs, and a flag.
 */
package com.fenletro.cloud;

class mcld_ctx_box_get extends mcld_ctx {
    String dev_sn;
    long start_time;
    long end_time;
    int flag;
};
