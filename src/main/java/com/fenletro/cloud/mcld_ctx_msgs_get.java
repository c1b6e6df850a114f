/*
 * Adds a filter string and two ints, start and counts, to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_msgs_get extends mcld_ctx {
    String filter;
    int start;
    int counts;
};
