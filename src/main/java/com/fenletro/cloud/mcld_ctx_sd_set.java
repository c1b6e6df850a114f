/*
 * Adds an enable int and a ctrl_type string to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_sd_set extends mcld_ctx {
    int enable;
    String ctrl_type;
};
