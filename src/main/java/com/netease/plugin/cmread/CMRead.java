package com.netease.plugin.cmread;

/**
 * Holds the account and the server's base domain that the host app hands in.
 */
public class CMRead {
	
	private static CMRead mInstance = null;
	
	private String mAccountName;
	private String mAccountPassword;
	private int mAccountType;
	private String mBaseDomain;
	
	private CMRead() {
	}
	
	public static CMRead getInstance() {
		if(mInstance==null) {
			mInstance = new CMRead();
		}
		return mInstance;
	}
	
	/**
	 * @param type one of CMReadHttpEngine's account types: 0 default and 1 mobile log in with a
	 *            digest; 2, 3 and 5 are third-party logins whose password is a token
	 */
	public void setAccount(String name, String password, int type) {
		mAccountName = name;
		mAccountPassword = password;
		mAccountType = type;
	}
	
	/** Put in front of a relative url, e.g. "http://127.0.0.1:8080/". */
	public void setBaseDomain(String domain) {
		mBaseDomain = domain;
	}
	
	public String getAccountName() {
		return mAccountName;
	}
	
	public String getAccountPassword() {
		return mAccountPassword;
	}
	
	public int getAccountType() {
		return mAccountType;
	}
	
	public String getBaseDomain() {
		return mBaseDomain;
	}
}
