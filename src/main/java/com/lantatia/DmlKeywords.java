/*
 * Raw HashSet of lowercase data-changing SQL keywords, from delete and update to load and bulk.
 */
package com.lantatia;

import java.util.HashSet;

final class DmlKeywords extends HashSet {
    DmlKeywords() {
        add("delete");
        add("update");
        add("insert");
        add("load");
        add("merge");
        add("replace");

        add("bulk");
    }
}
