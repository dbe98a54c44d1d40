/*
 * Holds a shared Koin application in a volatile static field, so a write to it becomes visible
 * across threads.
 */
package com.braviria.internal;

import org.koin.core.KoinApplication;

public final class KoinApplicationHolder {
   public static volatile KoinApplication koinApplication;
   public static final KoinApplicationHolder INSTANCE = new KoinApplicationHolder();
}
