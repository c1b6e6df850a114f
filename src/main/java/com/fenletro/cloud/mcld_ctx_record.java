/*
 * Adds one keep_time value, held as a string, to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_record extends mcld_ctx {
    String keep_time;
};
