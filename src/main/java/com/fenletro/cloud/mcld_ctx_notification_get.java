/*
 * Adds no fields to mcld_ctx; the class type is what differs.
 */
package com.fenletro.cloud;

class mcld_ctx_notification_get extends mcld_ctx {
};
