/*
 * Adds mode and wind_speed, both held as strings, to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_ubx_set extends mcld_ctx {
    String mode;
    String wind_speed;
};
