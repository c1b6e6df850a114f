/*
 * Adds no fields to mcld_ctx; only the class type differs.
 */
package com.fenletro.cloud;

class mcld_ctx_record_get extends mcld_ctx {
};
