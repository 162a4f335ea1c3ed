/*
 * Names two premium screen kinds and exposes them as a Kotlin entries list.
 */
package com.telriro.premium;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PremiumScreenType {
    START_LIKE_PRO,
    RELAUNCH;

    // Kotlin-style entries list over all constants
    private static final EnumEntries<PremiumScreenType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Returns the shared list built once at class initialization, in declaration order.
     */
    public static EnumEntries<PremiumScreenType> getEntries() {
        return $ENTRIES;
    }
}
