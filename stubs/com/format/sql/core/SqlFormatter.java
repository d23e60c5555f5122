/*
 * Stand-in for the SQL formatting library that formatText calls. It hands the text on to
 * vertical-blank sql-formatter, indenting with the given string.
 */
package com.format.sql.core;

import com.github.vertical_blank.sqlformatter.core.FormatConfig;

public final class SqlFormatter {

    public static String format(String text, String indent) {
        return com.github.vertical_blank.sqlformatter.SqlFormatter.format(text,
                FormatConfig.builder().indent(indent).build());
    }
}
