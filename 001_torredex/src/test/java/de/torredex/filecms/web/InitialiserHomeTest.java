package de.torredex.filecms.web;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class InitialiserHomeTest {

    @Test
    public void setztAblageImHomeOrdner() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Context ctx = tomcat.addContext("/filecms", Files.createTempDirectory("app").toString());
        ctx.addApplicationListener(InitialiserHome.class.getName());
        tomcat.start();
        try {
            assertEquals(System.getProperty("user.home") + "/file-cms",
                    ctx.getServletContext().getAttribute(Initialiser.FILE_BASE));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
