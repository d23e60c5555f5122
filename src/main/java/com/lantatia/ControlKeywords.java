/*
 * Raw HashSet of lowercase keywords for session, permission, locking and transaction statements;
 * DdlKeywords repeats every one of them.
 */
package com.lantatia;

import java.util.HashSet;

final class ControlKeywords extends HashSet  {
    ControlKeywords() {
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
