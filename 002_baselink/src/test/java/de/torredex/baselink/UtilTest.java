package de.torredex.baselink;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.Test;

public class UtilTest {

    private static final String ERWARTET = String.join(System.lineSeparator(),
            "@DBTable(name=\"app.users\")",
            "@DBPrimaryKey({\"id\",\"nr\"})",
            "public class users {",
            "  private int id;",
            "  private int nr;",
            "  private String name;",
            "  private String bild;",
            "",
            "",
            "  public void setid(int wert) {",
            "    id = wert;",
            "  }",
            "",
            "  @DBColumn(name = \"id\")",
            "  public int getid() {",
            "    return id;",
            "  }",
            "",
            "  public void setnr(int wert) {",
            "    nr = wert;",
            "  }",
            "",
            "  @DBColumn(name = \"nr\")",
            "  public int getnr() {",
            "    return nr;",
            "  }",
            "",
            "  public void setname(String wert) {",
            "    name = wert;",
            "  }",
            "",
            "  @DBColumn(name = \"name\")",
            "  public String getname() {",
            "    return name;",
            "  }",
            "",
            "  public void setbild(String wert) {",
            "    bild = wert;",
            "  }",
            "",
            "  @DBColumn(name = \"bild\", type=DBColumn.Type.BLOB)",
            "  public String getbild() {",
            "    return bild;",
            "  }",
            "}");

    @Test
    public void erzeugtDtoAusTabelle() throws Exception {
        PersistenceManager pm = new PersistenceManager("jdbc:h2:mem:basis;DB_CLOSE_DELAY=-1", "sa", "");
        try (Connection c = pm.getConnection()) {
            c.createStatement().execute("CREATE SCHEMA APP");
            c.createStatement().execute("CREATE TABLE APP.USERS (ID INT, NR SMALLINT, NAME VARCHAR(20),"
                    + " BILD BLOB, PRIMARY KEY (ID, NR))");
            Util util = new Util();
            assertEquals(ERWARTET, util.generateDTO(pm, "APP", "USERS"));
            assertEquals(ERWARTET, util.generateDAO(pm, "APP", "USERS"));

            List<List<String>> spalten = util.getColumns(pm, c, "APP", "USERS");
            assertEquals("COLUMN_NAME", spalten.get(0).get(3));
            assertEquals(5, spalten.size());
            List<List<String>> schluessel = util.getPrimaryKeys(pm, c, "APP", "USERS");
            assertEquals("COLUMN_NAME", schluessel.get(0).get(3));
            assertEquals(3, schluessel.size());
        }
    }
}
