/*
 * Base result holding three shared error codes, result type, context id, result string and an
 * untyped reference.
 */
package com.fenletro.cloud;

class mcld_ret {
    public static final String ERR_TIMEOUT = "err.timeout";
    public static final String ERR_SYSTEM = "err.system";
    public static final String ERR_NETWORK = "err.network";
    String ret_type;
    long ctx_id;
    String result;
    Object refer;
};
