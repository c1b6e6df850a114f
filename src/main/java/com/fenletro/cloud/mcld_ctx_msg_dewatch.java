/*
 * Adds one type string to mcld_ctx, the same shape as mcld_ctx_msg_watch.
 */
package com.fenletro.cloud;

class mcld_ctx_msg_dewatch extends mcld_ctx {
    String type;
};
