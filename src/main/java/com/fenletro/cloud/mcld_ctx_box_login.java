/*
 * Adds a username, a password and an enable flag to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_box_login extends mcld_ctx {
    String username;
    String password;
    int enable;
};
