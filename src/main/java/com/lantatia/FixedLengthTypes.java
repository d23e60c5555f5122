/*
 * Raw HashSet of lowercase fixed-length type names: binary, char, nchar.
 */
package com.lantatia;

import java.util.HashSet;

final class FixedLengthTypes extends HashSet {
    FixedLengthTypes() {
        add("binary");
        add("char");
        add("nchar");
    }
}
