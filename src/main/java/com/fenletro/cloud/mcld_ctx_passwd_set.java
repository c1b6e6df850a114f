/*
 * Adds old and new password strings and an is_guest int to mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_passwd_set extends mcld_ctx {
    String old_passwd;
    String new_passwd;
    int is_guest;
};
