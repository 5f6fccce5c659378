/* Stand-in for JBoss 2.4's AbstractWebContainer, which no registry serves: the part of the host that JTom extends. */
package org.jboss.web;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jboss.deployment.DeploymentException;
import org.w3c.dom.Element;

public abstract class AbstractWebContainer implements AbstractWebContainerMBean, MBeanRegistration {
    public interface WebDescriptorParser {
        public void parseWebAppDescriptors(ClassLoader loader, Element webApp, Element jbossWeb) throws Exception;
    }

    protected Logger log = Logger.getLogger(getClass());
    private HashMap deployedApps = new HashMap();

    protected abstract ObjectName getObjectName(MBeanServer server, ObjectName name) throws MalformedObjectNameException;

    protected abstract void startService() throws Exception;

    protected abstract void stopService();

    protected abstract WebApplication performDeploy(String ctxPath, String warUrl, WebDescriptorParser webAppParser)
            throws Exception;

    protected abstract void performUndeploy(String warUrl) throws Exception;

    public void start() throws Exception {
        startService();
    }

    public void stop() {
        stopService();
    }

    public void deploy(final String ctxPath, final String warUrl) throws DeploymentException {
        final Thread thread = Thread.currentThread();
        final ClassLoader caller = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[0], caller));
        try {
            final WebDescriptorParser parser = new WebDescriptorParser() {
                // This parser only logs what it is given. In JBoss the container's parser uses
                // web.xml and jboss-web.xml to set up the application's naming environment, so
                // none of that happens with this stub.
                public void parseWebAppDescriptors(final ClassLoader loader, final Element webApp, final Element jbossWeb) {
                    log.debug("descriptors of " + warUrl + ": " + webApp + ", " + jbossWeb + ", loader " + loader);
                }
            };
            this.deployedApps.put(warUrl, performDeploy(ctxPath, warUrl, parser));
        } catch (final Exception e) {
            throw new DeploymentException("Error during deploy of " + warUrl, e);
        } finally {
            thread.setContextClassLoader(caller);
        }
    }

    public void undeploy(final String warUrl) throws DeploymentException {
        try {
            performUndeploy(warUrl);
        } catch (final Exception e) {
            throw new DeploymentException(e.getMessage(), e);
        }
        this.deployedApps.remove(warUrl);
    }

    public WebApplication getDeployedApp(final String warUrl) {
        return (WebApplication) this.deployedApps.get(warUrl);
    }

    public ObjectName preRegister(final MBeanServer server, final ObjectName name) throws Exception {
        return getObjectName(server, name);
    }

    public void postRegister(final Boolean registrationDone) {
    }

    public void preDeregister() {
    }

    public void postDeregister() {
    }
}
