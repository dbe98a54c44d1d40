/*
 * A static lookup from integer error codes to message text, filled once when the class loads.
 */
package com.braviria.internal;

import java.util.HashMap;

public abstract class ErrorMessages {
   /**
    * The keys are boxed Integers. AptErrorBase reads this map when it gets no message. A code that
    * is not listed, such as 12, returns null here.
    */
   public static final HashMap MESSAGES;

   static {
      // The map is built in a local and only assigned at the end, so MESSAGES refers to the map
      // only after every entry is in it.
      HashMap map = new HashMap();
      map.put(0, "Unknown Error Occurred.");
      map.put(1, "App key is invalid.");
      map.put(2, "Braviria is not initialized. Please call Braviria.initialize() to initialize.");
      map.put(10003, "Unable to play advertisement");
      map.put(10004, "Advertisement failed to download");
      map.put(20005, "Braviria is already playing different ad.");
      map.put(20006, "There is not enough file system size on a device to download assets for an ad.");
      map.put(20007, "Network error. Try again later");
      map.put(20008, "Assets download failed.");
      // The two Android permission names are joined into one string, and that string is stored
      // under code 10002.
      map.put(10002, "Network permissions not granted. Please check manifest for " + "android.permission.INTERNET" + " and " + "android.permission.ACCESS_NETWORK_STATE");
      map.put(10001, "The SDK minimum version should not be overridden. Will not work as expected.");
      map.put(21, "Out of memory");
      map.put(20009, "Request timeout.");
      map.put(9, "Server returned an unexpected response object or failed to load the downloaded data.");
      MESSAGES = map;
   }
}
