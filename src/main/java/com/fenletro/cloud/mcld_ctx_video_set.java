/*
 * Adds no fields to mcld_ctx; its type is all it carries.
 */
package com.fenletro.cloud;

class mcld_ctx_video_set extends mcld_ctx {
};
