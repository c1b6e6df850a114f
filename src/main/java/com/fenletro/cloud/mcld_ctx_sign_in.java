package com.fenletro.cloud;

class mcld_ctx_sign_in extends mcld_ctx {
    // user input parameters
    String srv;
    String user;
    String passwd;
    // system runtime parameters
    String token;
    int is_encrypted;
};
