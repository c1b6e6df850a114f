/*
 * Adds six image-setting integers and a day_night string to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_cam_set extends mcld_ctx {
    int brightness;
    int contrast;
    int color_saturation;
    int sharpness;
    int flip;
    int flicker_freq;
    String day_night;
};
