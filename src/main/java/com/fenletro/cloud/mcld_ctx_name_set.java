/*
 * Adds one string field, name, to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_name_set extends mcld_ctx {
    String name;
};
