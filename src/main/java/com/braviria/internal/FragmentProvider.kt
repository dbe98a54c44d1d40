/*
 * Wraps a fragment so callers can obtain it later as a no-argument function.
 */
package com.braviria.internal

import androidx.fragment.app.Fragment

internal class FragmentProvider(val fragment: Fragment) : Function0<Fragment> {
    override fun invoke() = fragment
}
