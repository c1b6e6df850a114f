/*
 * Adds no fields to mcld_ctx; the subclass is used as a type.
 */
package com.fenletro.cloud;

class mcld_ctx_sign_out extends mcld_ctx {
};
