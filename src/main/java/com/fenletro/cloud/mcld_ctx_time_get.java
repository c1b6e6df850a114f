/*
 * Adds no fields to mcld_ctx; only the type itself is new.
 */
package com.fenletro.cloud;

class mcld_ctx_time_get extends mcld_ctx {
};
