/*
 * Adds a type string and an int index to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_curise_set extends mcld_ctx {
    String type;
    int index;
};
