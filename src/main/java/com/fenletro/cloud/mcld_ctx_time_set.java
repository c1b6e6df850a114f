/*
 * Carries time type, auto-sync flag, six date-time parts, timezone and NTP address.
 */
package com.fenletro.cloud;

@SuppressWarnings("ALL")
class mcld_ctx_time_set extends mcld_ctx {
    String type;
    int auto_sync;
    int year;
    int mon;
    int day;
    int hour;
    int min;
    int sec;
    String timezone;
    String ntp_addr;
};
