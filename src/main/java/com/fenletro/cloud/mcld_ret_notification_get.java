/*
 * Holds one mcld_cls_notify_pub_filter object, matching mcld_ctx_notification_set.
 */
package com.fenletro.cloud;

class mcld_ret_notification_get extends mcld_ret {
    mcld_cls_notify_pub_filter cls_notify_pub_filter;
};
