/* Stand-in for JBoss 2.4's WebApplication, which no registry serves. */
package org.jboss.web;

import java.net.URL;

import org.w3c.dom.Element;

public class WebApplication {
    private String name;
    private URL url;
    private ClassLoader loader;
    private Element webApp;
    private Element jbossWeb;
    private Object appData;

    public WebApplication(final String name, final URL url, final ClassLoader loader) {
        this.name = name;
        this.url = url;
        this.loader = loader;
    }

    public void setWebApp(final Element webApp) {
        this.webApp = webApp;
    }

    public void setJbossWeb(final Element jbossWeb) {
        this.jbossWeb = jbossWeb;
    }

    public Object getAppData() {
        return this.appData;
    }

    public void setAppData(final Object appData) {
        this.appData = appData;
    }

    public String toString() {
        return "WebApplication[" + this.name + ", " + this.url + "]";
    }
}
