/*
 * Plain holder of string options: five fields (method and four shop entries) start as null, and
 * seventeen disable flags each start as "0".
 */
package com.fenletro.cloud.bean;

public class Settings {
	public String method;
	public String shopDownloadAddress;
	public String shopPackageName;
	public String shopStartActivity;
	public String shopitel;
	/**
	 * Every flag is a String rather than a boolean, so readers compare text; this class never
	 * reads or checks any of them itself.
	 */
	public String disableAll = "0";// 禁止所有
	public String disableVoice = "0";// 禁止界面声音效果
	public String disableMicrophone = "0";// 禁止麦克风
	public String disableSnapshot = "0";// 禁止截图快照
	public String disableVideoRecord = "0";// 禁止录制视频
	public String disableOtherSetting = "0";// 禁止其他设置项
	public String disableOtherSettingCam = "0";// 禁止修改镜头的项
	public String disableVideo = "0";// 禁止视频设置
	public String disableHistory = "0";// 禁止历史记录
	public String disableSettings = "0";// 禁止查看详细设置信息
	public String disableSettingsNick = "0";// 禁止昵称
	public String disableSettingsPassword = "0";// 禁止修改密码
	public String disableSettingsNetwork = "0";// 禁止WIFI设置
	public String disableSettingsUpgrate = "0";// 禁止升级
	public String disableSettingsReboot = "0";// 禁止重启
	public String disableSettingsReset = "0";// 禁止重置
	public String disablePTZTurn = "0";// 禁止云台转身
	
}
