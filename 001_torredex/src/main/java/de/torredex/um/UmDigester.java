package de.torredex.um;

/**
 * Digester, der nichts tut: digest liefert den Text unveraendert,
 * matches liefert immer true.
 * 
 */
public class UmDigester implements Digester {

    @Override
    public String digest(String text, String algorithm, String encoding) {
        return text;
    }

    @Override
    public boolean matches(String inputCredentials, String storedCredentials, String algorithm, String encoding) {
        return true;
    }
    
}
