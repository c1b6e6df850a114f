/*
 * Adds token and protocol strings plus an untyped HashMap of extra fields.
 */
package com.fenletro.cloud;

import java.util.HashMap;

class mcld_ctx_playback extends mcld_ctx {
    String token;
    String protocol;
    HashMap fields;
};
