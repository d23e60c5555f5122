/*
 * Builds once, at class load, a map from each Dialect constant's key to its value; lookup returns
 * that value, or null for an unknown key.
 */
package com.lantatia.dialect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 数据库类型映射关系
 */
public final class DialectMapper {
    private static final Map<String, String> mappings;

    static {
        // Collectors.toMap throws on a repeated key, so two constants sharing a key fail class
        // initialisation.
        mappings = new HashMap<>(
                Arrays.stream(Dialect.values())
                        .collect(Collectors.toMap(
                                Dialect::getKey,
                                Dialect::getValue
                        )));
    }

    public static String lookup(String key) {
        return mappings.get(key);
    }
}
