/*
 * Stand-in for the Smaato ad SDK, which is not rebuilt here: only the members that the app
 * calls. No ad network is reached; every banner request fails with NO_AD_AVAILABLE.
 */
package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.smaato.soma.exception.AdReceiveFailed;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends View implements AdDownloaderInterface {
    private final List<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();
    private final AdSettings adSettings = new AdSettings();
    private boolean autoReloadEnabled = true;
    private int autoReloadFrequency;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAdListener(AdListenerInterface listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAutoReloadEnabled(boolean autoReloadEnabled) {
        this.autoReloadEnabled = autoReloadEnabled;
    }

    public void setAutoReloadFrequency(int seconds) {
        this.autoReloadFrequency = seconds;
    }

    /** Answers every listener on the UI thread with a banner that carries no ad. */
    public void asyncLoadNewBanner() {
        final ReceivedBannerInterface banner = new ReceivedBannerInterface() {
            @Override
            public ErrorCode getErrorCode() {
                return ErrorCode.NO_AD_AVAILABLE;
            }

            @Override
            public String getErrorMessage() {
                return "No ad network is available: this is the ad SDK stand-in";
            }
        };
        post(new Runnable() {
            @Override
            public void run() {
                for (AdListenerInterface listener : listeners) {
                    try {
                        listener.onReceiveAd(BannerView.this, banner);
                    } catch (AdReceiveFailed e) {
                        Log.w("ad", e);
                    }
                }
            }
        });
    }
}
