/*
 * Keeps header names in a case-insensitive set, so Authorization, authorization and AUTHORIZATION
 * all count as members.
 */
package com.braviria.internal;

import java.util.TreeSet;

public final class SensitiveHeaders {
   public final TreeSet headers;

   public SensitiveHeaders() {
      TreeSet set = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      set.add("Authorization");
      set.add("Cookie");
      this.headers = set;
   }
}
