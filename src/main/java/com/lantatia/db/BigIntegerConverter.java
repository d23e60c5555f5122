/*
 * Maps BigInteger values to numeric spreadsheet cells and back. The spreadsheet library picks this
 * converter by the Java type key and cell type key it returns. Writing goes through an exact
 * BigDecimal, and reading drops any fraction.
 */
package com.lantatia.db;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * BigInteger type converter.
 */
public final class BigIntegerConverter implements Converter {
    @Override
    public final Class supportJavaTypeKey() {
        return BigInteger.class;
    }

    @Override
    public final CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public final CellData convertToExcelData(Object value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        BigInteger number = (BigInteger) value;
        return new CellData(new BigDecimal(number));
    }

    @Override
    public final Object convertToJavaData(CellData cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // toBigInteger drops the fraction toward zero, so a cell holding 12.9 reads as 12 and one
        // holding -12.9 reads as -12.
        return cellData.getNumberValue().toBigInteger();
    }
}
