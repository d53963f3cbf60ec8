/*
 * Builds Java source text for a data-transfer class from a table's JDBC metadata. generateDTO
 * opens a connection from the persistence manager and passes it to getPrimaryKeys and getColumns,
 * which turn the driver's metadata result sets into lists of string rows through pm.toList. It
 * then maps each column's type code to a Java type name with getTypeName. The output carries a
 * @DBTable annotation, a @DBPrimaryKey annotation listing the key columns, one private field per
 * column, and a setter and an annotated getter per column. generateDAO returns exactly what
 * generateDTO returns, and failures are logged rather than thrown, so callers get whatever text or
 * null list was built before the error.
 */
package de.torredex.baselink;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides  utility methods for retrieving meta data information.
 * 
 */
public class Util {
    /**
     * Shared by all three public methods to report any exception at SEVERE level with its stack
     * trace, since none of them rethrows.
     */
    private final static Logger logger = Logger.getLogger(Util.class.getName());

    public static final boolean DO_INCLUDE_BLOBS = true;
    public static final boolean DONT_INCLUDE_BLOBS = false;

    /**
     * Generate the code of a DTO Java class for a certain database table.
     * @param pm an instance of the persistence manager, e.g. connected to a database
     * @param schemaName schema name
     * @param tableName table name
     * @return the Java source code of the generated DTO class
     */
    public String generateDTO(PersistenceManager pm,
                              String schemaName, String tableName) {
        String indentation = "  ";
        StringBuilder code = new StringBuilder();
        Connection c = null;
        try {
            // This method owns the connection: it is handed to both metadata lookups, which do not
            // close it, and is closed below once the text is complete.
            c = pm.getConnection();

            // Schema and table are lowercased and joined with a dot, so schema SHOP and table
            // ORDERS give @DBTable(name="shop.orders").
            code.append("@DBTable(name=\"");
                code.append(schemaName.toLowerCase());
                code.append(".");
                code.append(tableName.toLowerCase());
                code.append("\")");
                code.append(System.lineSeparator());
            code.append("@DBPrimaryKey({\"");

            List<List<String>> keys = this.getPrimaryKeys(pm, c, schemaName, tableName);
            String colName = null;
            // row 0 holds the column headers
            for (int row = 1; row < keys.size(); row++) {
                // Rows after the first get a comma before their opening quote, so key columns ID
                // and NR produce @DBPrimaryKey({"id","nr"}).
                if (row > 1) {
                code.append(",\"");
                }
                // Index 3 is read as the key column's name, matching COLUMN_NAME's position in the
                // JDBC getPrimaryKeys result.
                colName = keys.get(row).get(3);
                colName = colName.toLowerCase();
                code.append(colName);
                code.append("\"");
            }
                code.append("})");
                code.append(System.lineSeparator());

            code.append("public class ");
                // The class name is the lowercased table name with no further change, e.g. public
                // class orders {.
                code.append(tableName.toLowerCase());
                code.append(" {");
                code.append(System.lineSeparator());

            List<List<String>> columns = this.getColumns(pm, c, schemaName, tableName);

            // properties
            String fieldname = null;
            String typename  = null;
            int type = -1;
            // Index 4 holds the DATA_TYPE value of getColumns, a java.sql.Types code stored as
            // text, hence parseInt; a non-numeric value throws and ends generation through the
            // catch below. Index 3 is COLUMN_NAME, lowercased to become the field name.
            for (int row = 1; row < columns.size(); row++) {
                type = Integer.parseInt(columns.get(row).get(4));
                fieldname = (columns.get(row).get(3)).toLowerCase();
                typename  = this.getTypeName (type);

                //    private String name;
                code.append(indentation);
                    code.append("private ");
                    code.append(typename);
                    code.append(" ");
                    code.append(fieldname);
                    code.append(";");
                    code.append(System.lineSeparator());
            }

            // accessors
            for (int row = 1; row < columns.size(); row++) {
                type = Integer.parseInt(columns.get(row).get(4));
                fieldname = (columns.get(row).get(3)).toLowerCase();
                typename  = this.getTypeName (type);

                // public void setId(int wert) {
                //    id = wert;
                // }
                code.append(System.lineSeparator());
                code.append(System.lineSeparator());
                code.append(indentation);
                    code.append("public void set");
                    code.append(fieldname);
                    code.append("(");
                    code.append(typename);
                    code.append(" wert) {");
                    code.append(System.lineSeparator());
                code.append(indentation);
                code.append(indentation);
                    code.append(fieldname);
                    code.append(" = wert;");
                    code.append(System.lineSeparator());
                code.append(indentation);
                    code.append("}");
                    code.append(System.lineSeparator());
                    code.append(System.lineSeparator());

                // @DBColumn(name = "id")
                // public int getId() {
                //    return id;
                // }
                code.append(indentation);
                    code.append("@DBColumn(name = \"");
                    code.append(fieldname);
                    // getTypeName declares BLOB columns as String, so the annotation adds
                    // type=DBColumn.Type.BLOB to mark them; every other column gets only its name.
                    if (type == Types.BLOB) {   // 2004
                        code.append("\", type=DBColumn.Type.BLOB)");
                    } else {
                        code.append("\")");
                    }
                    code.append(System.lineSeparator());
                code.append(indentation);
                    code.append("public ");
                    code.append(typename);
                    code.append(" get");
                    code.append(fieldname);
                    code.append("() {");
                    code.append(System.lineSeparator());
                code.append(indentation);
                code.append(indentation);
                    code.append("return ");
                    code.append(fieldname);
                    code.append(";");
                    code.append(System.lineSeparator());
                code.append(indentation);
                    code.append("}");
            } // next

            code.append(System.lineSeparator());
            code.append("}");

            // Closing and nulling here means the finally call sees the open connection only when
            // an exception cut the try block short.
            c.close();
            c = null;

        } catch (Exception ex) {
            // The method still returns the text built up to the failing step, which may be
            // incomplete Java source.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } // end of try-catch
        finally {
            pm.closeConnectionFinally(c);
        }
        return code.toString();
    } // end of generateDTO ()

    /**
     * Generate the code of a DAO Java class for a certain database table.
     * @param pm an instance of the persistence manager, e.g. connected to a database
     * @param schemaName schema name
     * @param tableName table name
     * @return the Java source code of the generated DAO class
     */
    public String generateDAO(PersistenceManager pm, String schemaName, String tableName) {
        // The result is identical to generateDTO's for the same arguments.
        return this.generateDTO(pm, schemaName, tableName);
    }

    /**
     * Get the columns of table schemaName.tableName.
     * @param pm
     * @param c
     * @param schemaName
     * @param tableName
     */
    public List<List<String>> getColumns(PersistenceManager pm, Connection c, String schemaName, String tableName) {
        List<List<String>> list = null;
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = c.getMetaData();
            // A null catalog and null column pattern leave those criteria open, while schemaName
            // and tableName act as LIKE-style patterns under the JDBC contract, so an underscore
            // or percent sign in them matches as a wildcard.
            rs = meta.getColumns(null, schemaName, tableName, null);
            // generateDTO relies on the returned list having a header row at index 0 followed by
            // one row per column.
            list = pm.toList(rs, false);
            rs.close();
            rs = null;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            pm.closeResultSetFinally(rs);
        } // end of exception handling
        // Returns null if the metadata call or the conversion failed; the result set is released
        // either way.
        return list;
    } // getColumns ()

    /**
     * Get the primary keys of table schemaName.tableName.
     * @param pm
     * @param c
     * @param schemaName
     * @param tableName
     */
    public List<List<String>> getPrimaryKeys(PersistenceManager pm, Connection c, String schemaName, String tableName) {
        List<List<String>> list = null;
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = c.getMetaData();
            // Unlike getColumns, the JDBC contract treats schema and table here as exact names,
            // not patterns.
            rs = meta.getPrimaryKeys(null, schemaName, tableName);
            list = pm.toList(rs, false);
            rs.close();
            rs = null;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            pm.closeResultSetFinally(rs);
        } // end of exception handling
        // Null on failure, which makes generateDTO's keys.size() call throw and end in its catch
        // block.
        return list;
    } // getPrimaryKeys ()

    /**
     * Maps a java.sql.Types code to the Java type name written into the generated source. Listed
     * codes without a real mapping produce tbd_ followed by the JDBC type name, and unlisted codes
     * produce tbd_UNDEFINED; both appear verbatim in the output. DECIMAL, NUMERIC, REAL and FLOAT
     * all become float, while SMALLINT and TINYINT become int.
     */
    private String getTypeName(int type) {
        String s = null;
        switch (type) {
            case Types.ARRAY : s="tbd_ARRAY"; break;
            case Types.BIGINT : s="long"; break;
            case Types.BINARY : s="byte[]"; break;
            case Types.BIT : s="tbd_BIT"; break;
            case Types.BLOB : s="String"; break;
            case Types.BOOLEAN : s="boolean"; break;
            case Types.CHAR : s="String"; break;
            case Types.CLOB : s="tbd_CLOB"; break;
            case Types.DATALINK : s="tbd_DATALINK"; break;
            case Types.DATE : s="java.sql.Date"; break;
            case Types.DECIMAL : s="float"; break;
            case Types.DISTINCT : s="tbd_DISTINCT"; break;
            case Types.DOUBLE : s="double"; break;
            case Types.FLOAT : s="float"; break;
            case Types.INTEGER : s="int"; break;
            case Types.JAVA_OBJECT : s="Object"; break;
            case Types.LONGVARCHAR : s="String"; break;
            case Types.NCHAR : s="String"; break;
            case Types.NCLOB : s="tbd_NCLOB"; break;
            case Types.NULL : s="tbd_NULL"; break;
            case Types.NUMERIC : s="float"; break;
            case Types.NVARCHAR : s="String"; break;
            case Types.OTHER : s="tbd_OTHER"; break;
            case Types.REAL : s="float"; break;
            case Types.REF : s="tbd_REF"; break;
            case Types.ROWID : s="tbd_ROWID"; break;
            case Types.SMALLINT : s="int"; break;
            case Types.SQLXML : s="tbd_SQLXML"; break;
            case Types.STRUCT : s="tbd_STRUCT"; break;
            case Types.TIME : s="tbd_TIME"; break;
            case Types.TIMESTAMP : s="tbd_TIMESTAMP"; break;
            case Types.TINYINT : s="int"; break;
            case Types.VARBINARY : s="tbd_VARBINARY"; break;
            case Types.VARCHAR : s="String"; break;
            default : s="tbd_UNDEFINED";
        } //end of switch
        return s;
    }

} // end of class Util
