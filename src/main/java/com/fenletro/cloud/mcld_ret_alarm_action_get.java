/*
 * Holds an alarm action array, three int flags and an mcld_cls_wtime array.
 */
package com.fenletro.cloud;

class mcld_ret_alarm_action_get extends mcld_ret {
    mcld_cls_alarm_action actions[];
    int enable_plan_alert;
    int enable;
    int full_time;
    mcld_cls_wtime times[];
};
