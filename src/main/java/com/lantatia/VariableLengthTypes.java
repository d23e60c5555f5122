/*
 * Raw HashSet of lowercase variable-length type names: varchar, varbinary, nvarchar.
 */
package com.lantatia;

import java.util.HashSet;

final class VariableLengthTypes extends HashSet {
    VariableLengthTypes() {
        add("varchar");
        add("varbinary");
        add("nvarchar");
    }
}
