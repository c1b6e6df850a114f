/*
 * Adds no fields to mcld_ctx; the subclass type alone sets it apart.
 */
package com.fenletro.cloud;

class mcld_ctx_cache_clear extends mcld_ctx {
};
