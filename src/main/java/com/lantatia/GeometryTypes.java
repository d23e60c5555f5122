/*
 * Raw HashSet of nine lowercase spatial type names, single and multi shapes plus geography;
 * lookups are case-sensitive.
 */
package com.lantatia;

import java.util.HashSet;

final class GeometryTypes extends HashSet {
    GeometryTypes() {
        add("geometry");
        add("geometrycollection");
        add("point");
        add("multipoint");
        add("polygon");
        add("multipolygon");
        add("linestring");
        add("multilinestring");
        add("geography");
    }
}
