/*
 * Adds no fields to mcld_ctx; the subclass exists as a type.
 */
package com.fenletro.cloud;

class mcld_ctx_ipcs_get extends mcld_ctx {
};
