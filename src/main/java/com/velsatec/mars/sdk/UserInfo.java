package com.velsatec.mars.sdk;

/**
 * Public fields with no validation; age and modifyDate are held as strings.
 */
public class UserInfo {
	public String name;		//name
	public int gender;
	public String age;		//age
	public String address;		//address
	public String headPortraitUrl;
	public String headPortraitMd5;

	public String modifyDate;	//modify time of userinfo
}
