/*
 * Adds a device sn plus start and end times as longs.
 */
package com.fenletro.cloud;

class mcld_ctx_play_segs_get extends mcld_ctx {
    String dev_sn;
    long start_time;
    long end_time;
};
