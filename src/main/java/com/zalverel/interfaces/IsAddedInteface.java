/*
 * Lets callers ask an implementer whether its fragment is added.
 */
package com.zalverel.interfaces;

public interface IsAddedInteface {
    boolean isFragmentAdded();
}
