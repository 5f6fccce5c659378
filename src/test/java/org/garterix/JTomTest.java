/*
 * Tests JTom as a JMX MBean, driving it only through MBeanServer attributes and operations and
 * checking the result over HTTP. Before any test, a server.xml with two services, A and B, each on
 * its own free port, is written under a temporary folder, and catalina.home and catalina.base are
 * pointed there. Each test must call start first, because the @After stop uses the server and name
 * fields that start sets. A request that gets a non-200 status means the connector is listening,
 * while ConnectException means nothing is listening on that port.
 */
package org.garterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JTomTest {
    public static class Hello extends HttpServlet {
        protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            // At the root context the context path is empty, so the reply is "hello from " with
            // nothing after it, as deploysSlashAtTheRoot expects.
            response.getWriter().print("hello from " + request.getContextPath());
        }
    }

    @ClassRule
    public static TemporaryFolder base = new TemporaryFolder();
    private static int portA;
    private static int portB;
    /**
     * This is the URL string of the /webapp/ test resource folder, used as the WAR URL. If that
     * resource is missing, getResource returns null and class initialisation fails.
     */
    private static final String WAR = JTomTest.class.getResource("/webapp/").toString();
    private MBeanServer server;
    private ObjectName name;

    @BeforeClass
    public static void writeServerXml() throws Exception {
        // Turning off keep-alive makes every request open a fresh connection, so a stopped
        // connector shows up as ConnectException rather than being hidden by a reused socket.
        System.setProperty("http.keepAlive", "false");
        portA = freePort();
        portB = freePort();
        // Catalina reads conf/server.xml under catalina.base. The two services share the host name
        // localhost but listen on different ports.
        write(new File(base.newFolder("conf"), "server.xml"), "<Server>" + service("A", portA) + service("B", portB) + "</Server>");
        System.setProperty("catalina.home", base.getRoot().getPath());
        System.setProperty("catalina.base", base.getRoot().getPath());
    }

    private static void write(final File file, final String text) throws IOException {
        final FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    private static String service(final String name, final int port) {
        return "<Service name='" + name + "'>"
                + "<Connector className='org.apache.catalina.connector.http.HttpConnector' port='" + port + "'/>"
                + "<Engine name='" + name + "' defaultHost='localhost'><Host name='localhost' appBase='webapps'/></Engine>"
                + "</Service>";
    }

    /**
     * Binding to port 0 lets the system pick a free port. After close, getLocalPort still returns
     * the port that was bound, but the port is only known to be free at that moment.
     */
    private static int freePort() throws IOException {
        final ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Returns the first line of the body, or "status N" for any non-200 reply. A refused
     * connection propagates as ConnectException.
     */
    private static String get(final int port, final String path) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (c.getResponseCode() != 200)
            return "status " + c.getResponseCode();
        return new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
    }

    private void start(final String instance) throws Exception {
        // newMBeanServer, unlike createMBeanServer, keeps no reference in the factory, so each
        // test gets its own isolated server.
        this.server = MBeanServerFactory.newMBeanServer();
        // The null name leaves the MBean to choose its own ObjectName in preRegister. Instance
        // accepts a comma-separated list of services, as "A, B" below.
        this.name = this.server.registerMBean(new JTom(), null).getObjectName();
        this.server.setAttribute(this.name, new Attribute("Instance", instance));
        this.server.setAttribute(this.name, new Attribute("DeployTo", "A"));
        this.server.invoke(this.name, "start", null, null);
    }

    private void invoke(final String operation, final String... args) throws Exception {
        // JMX picks the operation by its signature, so each argument is declared as a
        // java.lang.String.
        final String[] signature = new String[args.length];
        Arrays.fill(signature, String.class.getName());
        this.server.invoke(this.name, operation, args, signature);
    }

    @After
    public void stop() throws Exception {
        this.server.invoke(this.name, "stop", null, null);
    }

    @Test
    public void startsAndStopsEachService() throws Exception {
        start("A, B");
        assertTrue(get(portA, "/").startsWith("status"));
        assertTrue(get(portB, "/").startsWith("status"));
        stop();
        for (final int port : new int[] {portA, portB}) {
            try {
                get(port, "/");
                fail("port " + port + " still answers");
            } catch (final ConnectException expected) {
            }
        }
    }

    @Test
    public void deploysAtItsContextPath() throws Exception {
        start("A");
        // This creates broken/WEB-INF, whose parent folder is the application root passed to
        // deploy. The jboss-web.xml is an unclosed element, so deploy must fail with an
        // MBeanException wrapping the DeploymentException.
        final File broken = base.newFolder("broken", "WEB-INF");
        write(new File(broken, "web.xml"), "<!DOCTYPE web-app PUBLIC '-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN' ''><web-app/>");
        write(new File(broken, "jboss-web.xml"), "<jboss-web>");
        try {
            invoke("deploy", "/app", broken.getParentFile().toURI().toString());
            fail("deployed with a broken jboss-web.xml");
        } catch (final MBeanException expected) {
        }
        // Deploying the good WAR at the same /app path right after the failure shows the failed
        // attempt did not block that context.
        invoke("deploy", "/app", WAR);
        assertEquals("hello from /app", get(portA, "/app/hello"));
    }

    @Test
    public void deploysSlashAtTheRoot() throws Exception {
        start("A");
        invoke("deploy", "/", WAR);
        assertEquals("hello from ", get(portA, "/hello"));
    }

    @Test
    public void undeployRemovesTheApp() throws Exception {
        start("A");
        invoke("deploy", "/app", WAR);
        // Undeploy is keyed by the WAR URL, not by the context path.
        invoke("undeploy", WAR);
        assertTrue(get(portA, "/app/hello").startsWith("status"));
        final String plain = base.newFolder("plain").toURI().toString();
        // A folder with no WEB-INF must still deploy and undeploy without an exception.
        invoke("deploy", "/plain", plain);
        invoke("undeploy", plain);
        try {
            invoke("undeploy", "file:/nowhere/");
            fail("undeployed a URL that was never deployed");
        } catch (final MBeanException e) {
            // The cause is the DeploymentException, which copies the message of the exception
            // thrown by performUndeploy.
            assertTrue(e.getCause().getMessage().endsWith("is not deployed"));
        }
    }
}
