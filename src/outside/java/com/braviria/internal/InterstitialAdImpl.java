/*
 * An interstitial ad request that reports its ad type and keeps a show listener. It wraps that
 * listener in a callback, which it stores in the inherited callback field.
 */
package com.braviria.internal;

import com.braviria.ads.InterstitialAd;
import com.braviria.ads.InterstitialAdShowListener;

public final class InterstitialAdImpl extends AdRequest implements InterstitialAd {
   /**
    * One key instance shared by the whole class.
    */
   public static final InterstitialAdKey KEY = new InterstitialAdKey();
   public InterstitialAdShowListener adShowListener;
   public final AdType adType = AdType.INTERSTITIAL;

   @Override
   public final AdType getAdType() {
      return this.adType;
   }

   @Override
   public final InterstitialAdShowListener getOnAdShowListener() {
      return this.adShowListener;
   }

   @Override
   public final void setOnAdShowListener(InterstitialAdShowListener listener) {
      this.adShowListener = listener;
      // Passing null clears both the listener and the inherited callback, so no wrapper around an
      // old listener remains.
      InterstitialAdCallback adCallback;
      if (listener != null) {
         adCallback = new InterstitialAdCallback(this, listener);
      } else {
         adCallback = null;
      }

      this.callback = adCallback;
   }
}
