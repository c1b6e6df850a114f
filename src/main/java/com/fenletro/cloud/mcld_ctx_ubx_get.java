/*
 * Adds no fields to mcld_ctx; its class is its only content.
 */
package com.fenletro.cloud;

class mcld_ctx_ubx_get extends mcld_ctx {
};
