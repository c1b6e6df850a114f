/*
 * Adds no fields to mcld_ctx; the type alone sets it apart.
 */
package com.fenletro.cloud;

class mcld_ctx_upgrade_set extends mcld_ctx {
};
