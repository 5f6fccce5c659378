/*
 * Stand-in for the JBoss 2.4 server, which no registry serves: an example that does the host's part.
 * It registers JTom with an MBeanServer, sets Instance and DeployTo from its arguments and starts it,
 * then reads "deploy CONTEXT URL" and "undeploy URL" lines from standard input; at its end it stops JTom.
 */
package org.jboss;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.log4j.BasicConfigurator;
import org.garterix.JTom;

public class Main {
    public static void main(final String[] args) throws Exception {
        BasicConfigurator.configure();
        final MBeanServer server = MBeanServerFactory.createMBeanServer();
        final ObjectName name = server.registerMBean(new JTom(), null).getObjectName();
        server.setAttribute(name, new Attribute("Instance", args[0]));
        server.setAttribute(name, new Attribute("DeployTo", args[1]));
        server.invoke(name, "start", null, null);

        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        final String[] one = {String.class.getName()};
        final String[] two = {String.class.getName(), String.class.getName()};
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            final String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("deploy"))
                    server.invoke(name, "deploy", new Object[] {words[1], words[2]}, two);
                else if (words[0].equals("undeploy"))
                    server.invoke(name, "undeploy", new Object[] {words[1]}, one);
            } catch (final Exception e) {
                System.out.println(e);
            }
        }
        server.invoke(name, "stop", null, null);
    }
}
