/*
 * Raw HashSet of lowercase SQL keywords: create, alter, drop, truncate and rename plus every
 * ControlKeywords word; lookups are case-sensitive, so mixed-case input misses.
 */
package com.lantatia;

import java.util.HashSet;

/**
 * SQL类型识别类
 */
final class DdlKeywords extends HashSet {
    DdlKeywords() {
        add("create");
        add("alter");
        add("drop");
        add("truncate");
        add("rename");

        add("comment");
        add("use");
        add("grant");


        add("set");
        add("flush");

        add("revoke");  //permission

        add("lock");
        add("unlock");

        add("disable");
        add("enable");

        add("commit");
        add("rollback");
        add("savepoint");
    }
}
