/*
 * Adds one int field, keep_extends_cofig, to mcld_ctx as spelled.
 */
package com.fenletro.cloud;

class mcld_ctx_restore extends mcld_ctx {
    int keep_extends_cofig;
};
