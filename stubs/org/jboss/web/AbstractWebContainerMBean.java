/* Stand-in for JBoss 2.4's web container management interface, which no registry serves. */
package org.jboss.web;

import org.jboss.deployment.DeploymentException;

public interface AbstractWebContainerMBean {
    public String getName();
    public void start() throws Exception;
    public void stop();
    public void deploy(String ctxPath, String warUrl) throws DeploymentException;
    public void undeploy(String warUrl) throws DeploymentException;
}
