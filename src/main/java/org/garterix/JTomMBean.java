/*
 * Management interface for the three JTom settings: application name, comma-separated service
 * instances and the deployment target service.
 */
package org.garterix;

import org.jboss.web.AbstractWebContainerMBean;

public interface JTomMBean extends AbstractWebContainerMBean {
	public void setAppName(String name);
	public String getAppName();
	public void setInstance(String name);
	public String getInstance();
	
	public void setDeployTo(String name);
	public String getDeployTo();
}
