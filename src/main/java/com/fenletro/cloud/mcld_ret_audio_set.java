/*
 * Adds nothing to mcld_ret; the class type is what differs.
 */
package com.fenletro.cloud;

class mcld_ret_audio_set extends mcld_ret {
};
