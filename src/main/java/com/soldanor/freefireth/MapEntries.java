/*
 * Returns a raw Map's entrySet as a raw Set, which is a view backed by the map.
 */
package com.soldanor.freefireth;

import java.util.Map;
import java.util.Set;

public class MapEntries {
    public static Set of(Map map) {
        return map.entrySet();
    }
}
