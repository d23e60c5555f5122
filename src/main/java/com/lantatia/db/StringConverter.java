/*
 * Registered for the String Java type and the number cell type. Reading builds its text from the
 * cell's BigDecimal value, while writing passes the string through unchanged into a new cell.
 */
package com.lantatia.db;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

/**
 * Reads numeric cells as simple strings without exponent and trailing zeros.
 */
public final class StringConverter implements Converter {
    @Override
    public final Class supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public final CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public final CellData convertToExcelData(Object value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        String string = (String) value;
        return new CellData(string);
    }

    @Override
    public final Object convertToJavaData(CellData cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // A cell holding 5.000 becomes 5. Stripping 1230.00 leaves 123 with scale -1, which
        // toString would print as 1.23E+3, so toPlainString is needed to get 1230.
        return cellData.getNumberValue().stripTrailingZeros().toPlainString();
    }
}
