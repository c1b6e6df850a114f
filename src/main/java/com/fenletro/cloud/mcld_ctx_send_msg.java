/*
 * Holds destination, message type, qid, JSON body and host for one message, with a retransmit flag
 * and per-message timeout overrides.
 */
package com.fenletro.cloud;

class mcld_ctx_send_msg extends mcld_ctx {
    public static final int TIMEOUT_DEFAULT_SOCKET = 60000;
    public static final int TIMEOUT_DEFAULT_CONNECT = 50000;
    String to;
    String msg_type;
    String qid;
    String msg_json;
    String host;
    boolean flag_retransmit;

    int timeout_connect = -1; //此参数用于设置发送消息时连接的超时时间,-1时采用默认值
    int timeout_socket = -1; //此参数用于设置发送消息时的超时时间,-1时采用默认值
};
