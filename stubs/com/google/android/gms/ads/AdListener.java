// Stand-in for the ad service's listener: an ad service is not rebuilt here, so no event is ever sent.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() { }
}
