/*
 * Stand-in for the Smaato ad SDK, which is not rebuilt here: only the members that the app
 * calls. No ad network is reached; every banner request fails with NO_AD_AVAILABLE.
 */
package com.smaato.soma;

public class AdSettings {
    private AdDimension adDimension = AdDimension.DEFAULT;
    private boolean dimensionStrict;
    private long publisherId;
    private long adspaceId;

    public void setAdDimension(AdDimension adDimension) {
        this.adDimension = adDimension;
    }

    public void setDimensionStrict(boolean dimensionStrict) {
        this.dimensionStrict = dimensionStrict;
    }

    public void setPublisherId(long publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        this.adspaceId = adspaceId;
    }
}
