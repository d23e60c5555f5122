/*
 * Plain holder pairing a source field with its target field and positions.
 */
package com.lantatia;

/**
 * 导入字段映射：一个源字段到目标字段
 */
final class ColumnMapping {
    int index;
    int start;
    int end;
    String sourceField;
    String targetField;
}
