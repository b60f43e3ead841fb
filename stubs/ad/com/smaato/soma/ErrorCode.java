/*
 * Stand-in for the Smaato ad SDK, which is not rebuilt here: only the members that the app
 * calls. No ad network is reached; every banner request fails with NO_AD_AVAILABLE.
 */
package com.smaato.soma;

public enum ErrorCode {
    NO_ERROR, NO_AD_AVAILABLE
}
