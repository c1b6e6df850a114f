/*
 * Adds no fields to mcld_ctx; only the class itself differs.
 */
package com.fenletro.cloud;

class mcld_ctx_video_get extends mcld_ctx {
};
