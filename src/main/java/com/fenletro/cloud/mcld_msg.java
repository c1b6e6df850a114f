package com.fenletro.cloud;

import java.util.HashMap;

class mcld_msg {
    int date;
    String user;
    String sn;
    String code;
    String type;
    int msg_id;
    HashMap fields; // used for user define;
};
