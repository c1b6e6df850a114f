/*
 * Adds no fields to mcld_ctx; its own type is all it adds.
 */
package com.fenletro.cloud;

class mcld_ctx_sd_get extends mcld_ctx {};
