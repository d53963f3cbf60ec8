/*
 * Contract for hashing credential text and for checking input against a stored digest.
 */
package de.torredex.um;

public interface Digester {
    String MD5 = "MD5";
    String SHA256 = "sha-256";

    String digest(String text, String algorithm, String encoding);

    boolean matches(String inputCredentials, String storedCredentials, String algorithm, String encoding);
}
