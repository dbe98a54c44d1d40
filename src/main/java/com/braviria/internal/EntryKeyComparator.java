/*
 * Orders map entries by their keys, which must be Strings or the cast throws. Kotlin compareValues
 * puts a null key before any non-null key.
 */
package com.braviria.internal;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class EntryKeyComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      first = ((Map.Entry)first).getKey();
      second = ((Map.Entry)second).getKey();
      return ComparisonsKt.compareValues((String)first, (String)second);
   }
}
