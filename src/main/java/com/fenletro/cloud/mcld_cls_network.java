/*
 * Field-only aggregate of nested net_info, a wifi array, and ip and dhcp holders, plus use_wifi
 * settings, enable and token.
 */
package com.fenletro.cloud;

class mcld_cls_network
{
	mcld_cls_net_info net_info;
	mcld_cls_wifi[]   wifi;
	
	mcld_cls_ip       ip_obj;
	mcld_cls_dhcp_srv dhcp_srv_obj;
	
	int    enable;
	String use_wifi_mode;
	String use_wifi_ssid;
	String use_wifi_passwd;

	String token;
	
	int use_wifi_enable;
	String use_wifi_status;
}
