/*
 * Adds no fields to mcld_ctx; its own class is the payload.
 */
package com.fenletro.cloud;

class mcld_ctx_mmq_create extends mcld_ctx {
};
