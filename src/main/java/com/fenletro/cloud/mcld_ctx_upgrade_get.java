/*
 * Adds one int, check, to mcld_ctx; it starts at 1, not 0.
 */
package com.fenletro.cloud;

class mcld_ctx_upgrade_get extends mcld_ctx {
    int check = 1;
};
