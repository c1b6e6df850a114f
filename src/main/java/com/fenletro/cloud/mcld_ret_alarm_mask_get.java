/*
 * Holds an enable flag, matrix width and height, and int arrays keyed by Integer.
 */
package com.fenletro.cloud;

import java.util.Map;

class mcld_ret_alarm_mask_get extends mcld_ret {
    int enable;
    int matrix_width;
    int matrix_height;
    Map<Integer, int[]> views;
};
