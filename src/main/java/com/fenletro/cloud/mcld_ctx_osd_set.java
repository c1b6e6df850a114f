/*
 * Adds overlay text, time, date and week settings as ints and strings.
 */
package com.fenletro.cloud;

class mcld_ctx_osd_set extends mcld_ctx {
    int text_enable;
    String text;
    int time_enable;
    int time_12h;
    int date_enable;
    String date_format;
    int week_enable;
};
