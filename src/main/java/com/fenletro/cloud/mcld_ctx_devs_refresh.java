/*
 * Adds a single filter string to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_devs_refresh extends mcld_ctx {
    String filter;
};
