/*
 * Holds mic and speaker level ints, mirroring mcld_ctx_audio_set on the result side.
 */
package com.fenletro.cloud;

class mcld_ret_audio_get extends mcld_ret {
    int mic_level;
    int speaker_level;
};
