/*
 * A rewarded ad request that reports its ad type and keeps a show listener. It wraps that listener
 * in a callback, which it stores in the inherited callback field.
 */
package com.braviria.internal;

import com.braviria.ads.RewardedAd;
import com.braviria.ads.RewardedAdShowListener;

public final class RewardedAdImpl extends AdRequest implements RewardedAd {
   public static final RewardedAdKey KEY = new RewardedAdKey();
   public RewardedAdShowListener adShowListener;
   public final AdType adType = AdType.REWARDED;

   @Override
   public final AdType getAdType() {
      return this.adType;
   }

   @Override
   public final RewardedAdShowListener getOnAdShowListener() {
      return this.adShowListener;
   }

   @Override
   public final void setOnAdShowListener(RewardedAdShowListener listener) {
      this.adShowListener = listener;
      // Passing null clears both the listener and the inherited callback, so no wrapper around an
      // old listener remains.
      RewardedAdCallback adCallback;
      if (listener != null) {
         adCallback = new RewardedAdCallback(this, listener);
      } else {
         adCallback = null;
      }

      this.callback = adCallback;
   }
}
