/*
 * Adds no fields to mcld_ctx; its own type is all it carries.
 */
package com.fenletro.cloud;

class mcld_ctx_box_conf_get extends mcld_ctx {
};
