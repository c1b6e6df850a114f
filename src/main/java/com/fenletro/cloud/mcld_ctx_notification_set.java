/*
 * Adds one mcld_cls_notify_pub_filter object to the fields of mcld_ctx.
 */
package com.fenletro.cloud;

class mcld_ctx_notification_set extends mcld_ctx {
    mcld_cls_notify_pub_filter cls_notify_pub_filter;
};
