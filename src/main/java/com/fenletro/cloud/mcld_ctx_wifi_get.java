/*
 * Adds no fields to mcld_ctx; the subclass type is the content.
 */
package com.fenletro.cloud;

class mcld_ctx_wifi_get extends mcld_ctx {
};
