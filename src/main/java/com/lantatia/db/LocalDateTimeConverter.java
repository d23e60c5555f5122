/*
 * Stores LocalDateTime values as text cells in the fixed pattern yyyy-MM-dd HH:mm:ss and parses
 * that same pattern back when reading. The write and read patterns must stay identical, or cells
 * written here can no longer be read back.
 */
package com.lantatia.db;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * LocalDateTime type converter.
 */
public final class LocalDateTimeConverter implements Converter {
    @Override
    public final Class supportJavaTypeKey() {
        return LocalDateTime.class;
    }

    @Override
    public final CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public final CellData convertToExcelData(Object value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        LocalDateTime date = (LocalDateTime) value;
        // The pattern has no fraction-of-second field, so any nanoseconds are not written and a
        // value read back loses them.
        return new CellData(date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Override
    public final Object convertToJavaData(CellData cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // Parsing demands the exact layout, so text in any other layout makes LocalDateTime.parse
        // throw DateTimeParseException.
        return LocalDateTime.parse(cellData.getStringValue(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
