/*
 * Adds no fields to mcld_ctx; only its type tells it apart.
 */
package com.fenletro.cloud;

class mcld_ctx_exsw_get extends mcld_ctx {};
