/*
 * Holds one url string, the same shape as mcld_ret_play.
 */
package com.fenletro.cloud;

class mcld_ret_playback extends mcld_ret {
    String url;
};
