/*
 * Flat record of one device's attributes, mostly strings, with a player count and three message-id
 * ints; mcld_devs files each record under its sn, so sn must be set before adding.
 */
package com.fenletro.cloud;

class mcld_dev {
    String sn;
    String type;
    String mfc;
    String model;
    String cap;
    String ver;
    String status;
    String battery_status;
    String spv_version;
    String name;
    String pub_ip;
    String ip;
    String location;
    String wifi_status;
    String sd_status;
    String cloud_status;
    String url;
    String eth_status;
    int wifi_quality;
    String uptime;
    String logo;
    String exsw_status;
    String firewall_status;
    String sersor_status;
    String isUbxCam;

    String clickString;

    int player_counts;

    int msg_id_min;
    int msg_id_max;
    int msg_id_cur;
};
