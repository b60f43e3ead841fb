/*
 * Static entry points that pass a caller seed to otpUtil, returning either a time-based passcode
 * or an RSA-encrypted, time-stamped key.
 */
package com.bradarix.client;

import com.bradarix.client.lib.otpUtil;

public class CodeLib {

	public CodeLib() {
	}

	public static String getOtp(String seed) throws Exception {
		return otpUtil.getPasscode(seed);
	}
	
	public static String getWebStrongKey(String seed) {
		return otpUtil.getWebStrongKey(seed);
	}

}
