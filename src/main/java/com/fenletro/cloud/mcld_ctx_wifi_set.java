/*
 * Adds one string field, smart_wifi, to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_wifi_set extends mcld_ctx {
    String smart_wifi;
};
