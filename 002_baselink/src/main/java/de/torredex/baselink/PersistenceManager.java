package de.torredex.baselink;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens connections to a JDBC database and turns result sets into lists.
 * 
 */
public class PersistenceManager {
    private final static Logger logger = Logger.getLogger(PersistenceManager.class.getName());

    private final String url;
    private final String user;
    private final String password;

    public PersistenceManager(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Row 0 holds the column labels, every further row one record with each value as text.
     * BLOB values are only read when includeBlobs is true, else null keeps their place.
     */
    public List<List<String>> toList(ResultSet rs, boolean includeBlobs) throws SQLException {
        List<List<String>> list = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        List<String> header = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            header.add(meta.getColumnLabel(i));
        }
        list.add(header);
        while (rs.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                if (meta.getColumnType(i) == Types.BLOB && !includeBlobs) {
                    row.add(null);
                } else {
                    row.add(rs.getString(i));
                }
            }
            list.add(row);
        }
        return list;
    }

    public void closeConnectionFinally(Connection c) {
        closeQuietly(c);
    }

    public void closeResultSetFinally(ResultSet rs) {
        closeQuietly(rs);
    }

    private void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage(), ex);
        }
    }
}
