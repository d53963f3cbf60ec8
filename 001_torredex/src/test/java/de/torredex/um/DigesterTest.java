package de.torredex.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigesterTest {

    private void pruefen(String algorithmus, int hexLaenge) {
        Digester d = new TomcatDigester();
        String gespeichert = d.digest("geheim", algorithmus, "UTF-8");
        assertTrue(gespeichert, gespeichert.matches("[0-9a-f]{64}\\$1\\$[0-9a-f]{" + hexLaenge + "}"));
        assertTrue(d.matches("geheim", gespeichert, algorithmus, "UTF-8"));
        assertFalse(d.matches("falsch", gespeichert, algorithmus, "UTF-8"));
    }

    @Test
    public void tomcatDigesterMitSalz() {
        pruefen(Digester.SHA256, 64);
        pruefen(Digester.MD5, 32);
    }

    @Test
    public void umDigesterLaesstAllesDurch() {
        Digester d = new UmDigester();
        assertEquals("geheim", d.digest("geheim", Digester.SHA256, "UTF-8"));
        assertTrue(d.matches("falsch", "geheim", Digester.SHA256, "UTF-8"));
    }
}
