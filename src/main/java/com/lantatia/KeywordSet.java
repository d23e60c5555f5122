/*
 * Raw HashSet of six lowercase database type names, matched case-sensitively.
 */
package com.lantatia;

import java.util.HashSet;

final class KeywordSet extends HashSet {
    KeywordSet() {
        add("mysql");
        add("postgresql");
        add("odps");
        add("oracle");
        add("db2");
        add("sqlserver");
    }
}
