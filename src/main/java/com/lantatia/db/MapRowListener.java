package com.lantatia.db;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A row listener which stores row into map list and provide row limit.
 */
public final class MapRowListener extends AnalysisEventListener {
    /**
     * Captured headers.
     */
    public Map headMap;

    /**
     * Captured rows.
     */
    public List rows = new ArrayList<Map>();

    /**
     * Limit loading rows
     */
    public int rowLimit = Integer.MAX_VALUE;

    /**
     * Return true if row number of rows list does not reach or exceed row limit
     *
     * @param analysisContext The analysis context
     * @return true if row number of rows list does not exceed row limit
     */
    @Override
    public final boolean hasNext(AnalysisContext analysisContext) {
        // Once the number of kept rows reaches rowLimit, false tells the reader to stop; with the
        // default Integer.MAX_VALUE this does not happen.
        if (rows.size() >= rowLimit) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Save headMap until file processing is complete.
     *
     * @param headMap         Map of table headers
     * @param analysisContext The analysis context
     */
    @Override
    public final void invokeHeadMap(Map headMap, AnalysisContext analysisContext) {
        // Only the latest header row is kept; a later call replaces the earlier map.
        this.headMap = headMap;
    }

    /**
     * Save all data from the file to provide quick access to the data.
     *
     * @param o               One row of data
     * @param analysisContext The analysis context
     */
    @Override
    public final void invoke(Object o, AnalysisContext analysisContext) {
        Map row = (Map) o;
        // Each row must be a Map, otherwise the cast throws ClassCastException; rows are kept in
        // arrival order.
        rows.add(row);

        if (rows.size() >= Integer.MAX_VALUE) {
            rows.clear();
        }
    }

    /**
     * Do nothing after all data acquired for user to control.
     *
     * @param analysisContext The analysis context
     */
    @Override
    public final void doAfterAllAnalysed(AnalysisContext analysisContext) {
    }
}
