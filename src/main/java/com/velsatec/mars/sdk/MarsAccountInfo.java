package com.velsatec.mars.sdk;

/**
 * This app's own account as the login reply gives it and the "account" preferences keep it.
 */
public class MarsAccountInfo {
	public String address;
	public String birth;
	public String channel;
	public String email;
	public String headPortraitUrl;
	public String lastVisit;
	public String registerTime;
	public String status;
	public String token;
	public String type;
	public String userType;
	public String username;
	public String userid;
	public int gender;
	public int memberId;
}
