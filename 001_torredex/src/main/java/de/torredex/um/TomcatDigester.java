/*
 * Implements Digester by delegating to Tomcat's MessageDigestCredentialHandler. Each call builds a
 * fresh handler and sets the algorithm and the character encoding. It then uses mutate to hash or
 * matches to compare, so no state is shared between calls.
 */
package de.torredex.um;

import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.realm.MessageDigestCredentialHandler;

/**
 * Digester auf Basis des MessageDigestCredentialHandler von Tomcat.
 * 
 */
public class TomcatDigester implements Digester {

    @Override
    public String digest(String text, String algorithm, String encoding) {
        MessageDigestCredentialHandler mh = new MessageDigestCredentialHandler();
        try {
            // An unknown algorithm name is only logged, and the method carries on with the same
            // handler.
            mh.setAlgorithm(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TomcatDigester.class.getName()).log(Level.SEVERE, null, ex);
        }
        // encoding names the charset used to turn the text into bytes before hashing.
        mh.setEncoding(encoding);
        return mh.mutate(text);
    }

    @Override
    public boolean matches(String inputCredentials, String storedCredentials, String algorithm, String encoding) {
        MessageDigestCredentialHandler mh = new MessageDigestCredentialHandler();
        try {
            mh.setAlgorithm(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TomcatDigester.class.getName()).log(Level.SEVERE, null, ex);
        }
        mh.setEncoding(encoding);
        return mh.matches(inputCredentials, storedCredentials);
    }
    
}
