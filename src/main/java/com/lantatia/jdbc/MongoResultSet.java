package com.lantatia.jdbc;

import com.dbschema.mongo.resultSet.ResultSetIterator;
import org.bson.Document;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a one-column MongoDB result set, one document per row, with each document key as a column.
 */
public final class MongoResultSet extends ResultSetIterator {
    /**
     * Type name of a column whose values are all null.
     */
    private static final String NULL_TYPE = "Null";

    /**
     * Document key of each column.
     */
    private final List<String> columns;

    /**
     * Metadata about each column.
     */
    private final ColumnMetaData metaData;

    /**
     * Read all documents of the source, then close it.
     *
     * @param source driver result set holding one document per row in column 1.
     */
    public MongoResultSet(ResultSetIterator source) throws SQLException {
        this(readDocuments(source));
    }

    private MongoResultSet(List<Document> documents) {
        super(documents);
        // The columns are the keys of all documents, first seen first; each takes its type name
        // from the first non-null value under its key.
        Map<String, String> types = new LinkedHashMap<>();
        for (Document document : documents) {
            for (Map.Entry<String, Object> entry : document.entrySet()) {
                String seen = types.get(entry.getKey());
                if (seen == null || NULL_TYPE.equals(seen)) {
                    types.put(entry.getKey(), typeName(entry.getValue()));
                }
            }
        }
        columns = new ArrayList<>(types.keySet());
        // The query does not name its collection to the result set, so there is no table name;
        // documents have no display size, so each column reports 0.
        metaData = new ColumnMetaData(null, columns.toArray(new String[0]),
                types.values().toArray(new String[0]), new int[columns.size()]);
    }

    private static List<Document> readDocuments(ResultSetIterator source) throws SQLException {
        List<Document> documents = new ArrayList<>();
        while (source.next()) {
            documents.add((Document) source.getObject(1));
        }
        source.close();
        return documents;
    }

    private static String typeName(Object value) {
        if (value == null) return NULL_TYPE;
        if (value instanceof List) return "Array";
        if (value instanceof Map) return "Object";
        return value.getClass().getSimpleName();
    }

    @Override
    public ResultSetMetaData getMetaData() {
        return metaData;
    }

    /**
     * The raw driver value under the column's key in the current document, or null when the
     * document lacks the key.
     */
    @Override
    public Object getObject(int columnIndex) {
        return ((Document) actual).get(columns.get(columnIndex - 1));
    }

    /**
     * The raw driver value under the key in the current document, or null when the document lacks
     * the key; the key is matched exactly.
     */
    @Override
    public Object getObject(String columnLabel) {
        return ((Document) actual).get(columnLabel);
    }
}
