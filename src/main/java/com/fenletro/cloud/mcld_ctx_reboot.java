/*
 * Adds no fields to mcld_ctx; its type alone is the content.
 */
package com.fenletro.cloud;

class mcld_ctx_reboot extends mcld_ctx {
};
