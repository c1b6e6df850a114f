/*
 * Adds a protocol string and an untyped HashMap of extra fields.
 */
package com.fenletro.cloud;

import java.util.HashMap;

class mcld_ctx_pushtalk extends mcld_ctx {
    String protocol;
    HashMap fields;
};
