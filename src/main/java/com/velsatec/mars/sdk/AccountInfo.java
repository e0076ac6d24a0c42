/*
 * Holds one account's fields as public mutable members, with no logic of its own.
 */
package com.velsatec.mars.sdk;

public class AccountInfo {
	public String mUserId;
	public String mMemberId;
	public String mName;
	public String mEmail;
	public String mRegisterTime;
	public String mLastVisit;
	public int mUserStatus;
	public int mUserType;
	public String mToken;
}
