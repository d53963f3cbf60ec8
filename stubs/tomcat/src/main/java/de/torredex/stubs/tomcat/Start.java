/*
 * Stand-in fuer eine Tomcat-9-Installation: startet die Web-Anwendungen im
 * eingebetteten Tomcat 9, aus dem Wurzelordner des Projekts heraus.
 */
package de.torredex.stubs.tomcat;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Tomcat;

public class Start {

    /**
     * Startet /filecms und danach /www, /home und /jslib.
     * Die Datenablage von /www und /home setzt der Initialiser von /filecms.
     *
     * @param port der Port, 0 fuer einen freien
     * @return der gestartete Tomcat
     * @throws Exception
     */
    public static Tomcat starten(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.enableNaming();
        MemoryRealm realm = new MemoryRealm();
        realm.setPathname(new File("stubs/tomcat/tomcat-users.xml").getAbsolutePath());
        tomcat.getEngine().setRealm(realm);

        Context filecms = tomcat.addWebapp("/filecms", new File("001_torredex/target/filecms").getAbsolutePath());
        tomcat.start();

        String ablage = (String) filecms.getServletContext().getAttribute("filebase");
        tomcat.addWebapp("/www", new File(ablage, "www").getAbsolutePath());
        tomcat.addWebapp("/home", new File(ablage, "home").getAbsolutePath());
        tomcat.addWebapp("/jslib", new File("stubs/jslib").getAbsolutePath());
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        starten(Integer.getInteger("port", 8080)).getServer().await();
    }
}
