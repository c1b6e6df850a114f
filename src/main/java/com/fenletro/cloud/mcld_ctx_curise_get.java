/*
 * Adds no fields to mcld_ctx; its type is its only content.
 */
package com.fenletro.cloud;

class mcld_ctx_curise_get extends mcld_ctx {
};
