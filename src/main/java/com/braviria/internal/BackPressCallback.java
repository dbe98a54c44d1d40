/*
 * An androidx back handler that is enabled from the moment it is built and has an empty body, so
 * each press it receives goes nowhere.
 */
package com.braviria.internal;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
   public BackPressCallback() {
      super(true);
   }

   // Swallows back presses
   @Override
   public final void handleOnBackPressed() {
   }
}
