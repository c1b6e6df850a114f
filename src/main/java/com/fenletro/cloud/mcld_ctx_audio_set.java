/*
 * Adds mic and speaker level integers to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_audio_set extends mcld_ctx {
    int mic_level;
    int speaker_level;
};
