/*
 * Holds day and night sensitivity ints and io output and input strings.
 */
package com.fenletro.cloud;

class mcld_ret_alarm_trigger_get extends mcld_ret {
    int sensitivity;
    int night_sensitivity;
    String io_output;
    String io_input;
};
