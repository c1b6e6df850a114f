/*
 * Holds the same seven overlay fields that mcld_ctx_osd_set carries.
 */
package com.fenletro.cloud;

class mcld_ret_osd_get extends mcld_ret {
    int text_enable;
    String text;
    int time_enable;
    int time_12h;
    int date_enable;
    String date_format;
    int week_enable;
};
