/*
 * Holds the same seven image fields that mcld_ctx_cam_set carries.
 */
package com.fenletro.cloud;

class mcld_ret_cam_get extends mcld_ret {
    int brightness;
    int contrast;
    int color_saturation;
    int sharpness;
    int flip;
    int flicker_freq;
    String day_night;
};
