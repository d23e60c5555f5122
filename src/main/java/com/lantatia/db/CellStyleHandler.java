package com.lantatia.db;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.write.handler.AbstractCellWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;

import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCalcPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;

/**
 * Passes each written cell to an optional callback and provides cell helpers.
 */
public final class CellStyleHandler extends AbstractCellWriteHandler {
    /**
     * Optional callback to apply a style function.
     */
    private Consumer callback;

    /**
     * Constructor
     *
     * @param callback Optional callback for apply a style function.
     */
    public CellStyleHandler(Consumer callback) {
        // A null callback is allowed; afterCellDispose then does nothing.
        this.callback = callback;
    }

    /**
     * Pass the written cell to the callback, if any.
     *
     * @param writeSheetHolder  The write sheet holder
     * @param writeTableHolder  The write table holder
     * @param cellDataList      cell data list
     * @param cell              Cell to operate
     * @param head              The cell head
     * @param relativeRowIndex  The relative row index
     * @param isHead            True if the row is the Row header, false for content row.
     */
    @Override
    public final void afterCellDispose(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, List cellDataList, Cell cell, Head head, Integer relativeRowIndex, Boolean isHead) {
        // Runs for header and content cells alike; a callback that should style only one kind must
        // check the cell itself.
        if (callback != null) {
            callback.accept(cell);
        }
    }

    /**
     * Apply header style
     *
     * @param cell Cell at header
     */
    public static void applyHeaderStyle(Cell cell) {
        if (cell == null) {
            return;
        }

        final Workbook workbook = cell.getSheet().getWorkbook();
        // A new style and font are created on every call, so each styled cell adds one style and
        // one font to the workbook.
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFillForegroundColor(IndexedColors.LIGHT_TURQUOISE.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setBorderRight(BorderStyle.THIN);
        headerStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setBorderTop(BorderStyle.THIN);
        headerStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setBorderLeft(BorderStyle.THIN);
        headerStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        Font headerBoldFont = workbook.createFont();
        headerBoldFont.setBold(true);
        headerStyle.setFont(headerBoldFont);
        cell.setCellStyle(headerStyle);
    }

    /**
     * Set a text value, cut and appended with ... when longer than the spreadsheet's text limit.
     */
    public static void setTruncatedValue(Cell cell, String value) {
        if (cell == null) {
            return;
        }

        final Workbook workbook = cell.getSheet().getWorkbook();
        final int limit = workbook.getSpreadsheetVersion().getMaxTextLength();

        // A null value skips the length check and is passed to setCellValue unchanged.
        if (value != null && value.length() > limit) {
            // Keeps limit - 5 characters and adds three dots, so the result is two characters
            // under the limit; with a limit of 32767 it is 32765 long.
            value = value.substring(0, limit - 5) + "...";
        }

        cell.setCellValue(value);
    }

    /**
     * Evaluate all formulas of an XSSF workbook and set its calculation properties.
     */
    public static void recalculateWorkbook(Workbook workbook) {
        // An exception stops the remaining steps and is not rethrown.
        try {
            // Only XSSF workbooks are changed; any other workbook is left as it is.
            if (workbook instanceof XSSFWorkbook) {
                XSSFWorkbook xssfWorkbook = (XSSFWorkbook) workbook;
                CTWorkbook ctWorkbook = xssfWorkbook.getCTWorkbook();
                workbook.setForceFormulaRecalculation(true);
                // Evaluating all formulas stores their results in the cells before the calculation
                // properties are set.
                workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
                // Reuses the existing calcPr element when present, so the workbook never gets a
                // second one.
                CTCalcPr calcPr = ctWorkbook.isSetCalcPr() ? ctWorkbook.getCalcPr() : ctWorkbook.addNewCalcPr();
                calcPr.setCalcId(1456210);
                calcPr.setFullCalcOnLoad(false);
            }
        } catch (Exception e) {
            //Ignored
        }
    }
}
