/*
 * Runs named Catalina services inside a JBoss web container and deploys WARs into one of them.
 * startService reads conf/server.xml under catalina.base through the Catalina start mapper, with
 * an EmbeddedHandler as root object, then starts each service in the comma-separated instance
 * list. performDeploy installs a WAR on the default host of the deployTo service and adds a loader
 * and a JAAS realm; contextInit then parses web.xml and jboss-web.xml for the JBoss deployer. The
 * embedded field is shared state: startService, stopService and performDeploy overwrite it, and
 * performUndeploy uses whatever value it last received.
 */
package org.garterix;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Deployer;
import org.apache.catalina.Logger;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardService;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.util.xml.XmlMapper;
import org.jboss.deployment.DeploymentException;
import org.jboss.web.AbstractWebContainer;
import org.jboss.web.WebApplication;
import org.jboss.web.catalina.Log4jLogger;
import org.jboss.web.catalina.security.JBossSecurityMgrRealm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class JTom extends AbstractWebContainer implements JTomMBean {
    /**
     * Default MBean name, used by getObjectName when registration supplies no name.
     */
    public final static String OBJECT_NAME = ":service=AppRunner";

    @Override
    public void setAppName(final String appName) {
        this.appName = appName;
    }

    @Override
    public String getAppName() {
        return this.appName;
    }

    @Override
    public void setInstance(final String name) {
        System.out.println("adding name : " + name);
        this.instanceName = name;
        // Each call replaces the list rather than adding to it, so the latest setting decides
        // which services start and stop.
        this.instance = new ArrayList();

        // Example: "main, backup" gives "main" and "backup". Consecutive commas add no empty
        // entry, because StringTokenizer skips empty tokens.
        final StringTokenizer tk = new StringTokenizer(name, ",");
        while (tk.hasMoreTokens())
            this.instance.add(tk.nextToken().trim());
    }

    @Override
    public String getInstance() {
        return this.instanceName;
    }

    @Override
    public String getDeployTo() {
        return this.deployTo;
    }

    @Override
    public void setDeployTo(final String deployTo) {
        System.out.println("adding deploy to : " + deployTo);
        this.deployTo = deployTo;
    }

    String appName;
    String instanceName;
    private URLClassLoader loader;
    private Logger jbossLog;
    private Deployer d;
    /**
     * Service names from setInstance, in the given order; startService and stopService walk it in
     * that order.
     */
    private ArrayList instance = new ArrayList();
    private String deployTo;

    @Override
    public String getName() {
        return "App Runner";
    }

    @Override
    protected ObjectName getObjectName(final MBeanServer server, final ObjectName name) throws MalformedObjectNameException {
        return name == null ? new ObjectName(OBJECT_NAME) : name;
    }

    private EmbeddedHandler eh;
    /**
     * Service most recently looked up. performUndeploy reads the value left by the last
     * performDeploy, startService or stopService.
     */
    private StandardService embedded;

    @Override
    public void startService() throws Exception {
        // Wraps the container's log so Catalina containers write through it.
        jbossLog = new Log4jLogger(super.log);

        eh = new EmbeddedHandler();

        // An existing catalina.home or catalina.base is kept; the default is set only when the
        // property is absent. server.xml is then resolved against catalina.base.
        System.setProperty("catalina.home", System.getProperty("catalina.home", "C:/D/JBossTomcat/catalina"));
        System.setProperty("catalina.base", System.getProperty("catalina.base", "C:/D/JBossTomcat/catalina"));

        final MyCatalina c = new MyCatalina();
        final XmlMapper mapper = c.createMapper();

        mapper.setDebug(10);

        final File file = new File(System.getProperty("catalina.base"), "conf/server.xml");
        // eh is the root object of the parse, so the parsed Server reaches eh.setServer; that must
        // happen before any getEmbedded call.
        mapper.readXml(file, eh);
        for (final Iterator iterator = this.instance.iterator(); iterator.hasNext(); ) {
            final String name = (String) iterator.next();
            // The trimmed names from setInstance are matched against Service names exactly and
            // case-sensitively.
            embedded = (StandardService) eh.getEmbedded(name);

            // The logger is set before initialize and start, so startup messages already go to the
            // JBoss log.
            embedded.getContainer().setLogger(jbossLog);
            embedded.initialize();
            embedded.start();
        }
    }

    @Override
    public void stopService() {
        // Each service is looked up again by name. An exception from one stop is caught, so the
        // loop still reaches the rest.
        for (final Iterator iterator = this.instance.iterator(); iterator.hasNext(); ) {
            final String name = (String) iterator.next();
            embedded = (StandardService) eh.getEmbedded(name);
            try {
                embedded.stop();
            } catch (final Exception e) {
            }
            
        }
    }

    @Override
    protected WebApplication performDeploy(String ctxPath, final String warUrl, final WebDescriptorParser webAppParser)
            throws Exception {
        // Catalina uses an empty path for the root context, so "/" becomes ""; any other path
        // passes through unchanged.
        if (ctxPath.equals("/")) {
            super.log.info("Changing root context path from '/' to ''");
            ctxPath = "";
        }

        super.log.info("deploy, ctxPath=" + ctxPath + ", warUrl=" + warUrl);

        embedded = (StandardService) eh.getEmbedded(this.deployTo);

        // The deploying thread's context loader becomes the parent of the WebappLoader and the
        // loader recorded in the WebApplication.
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();

        final URL url = new URL(warUrl);
        final StandardEngine ec = (StandardEngine) embedded.getContainer();
        // The application goes only to the engine's default host.
        final StandardHost ch = (StandardHost) ec.findChild(ec.getDefaultHost());

        // Turns off Catalina JNDI naming before install creates the context.
        System.setProperty("catalina.useNaming", "false");
        ch.install(ctxPath, url);
        // install registers the new context under ctxPath as a child of the host, which is why
        // findChild with the same path returns it.
        final StandardContext ctx = (StandardContext) ch.findChild(ctxPath);
        ctx.setLoader(new WebappLoader(loader));
        ctx.setDebug(10);
        final JBossSecurityMgrRealm r = new JBossSecurityMgrRealm();
        // A realm that authenticates through JAAS, attached to this context only.
        r.setUseJAAS(true);

        ctx.setRealm(r);

        System.out.println("clo : " + loader);

        final WebApplication webApp = new WebApplication(url.getPath(), url, loader);

        // contextInit stores ctx as the app data that performUndeploy later reads back.
        this.contextInit(ctx, webApp, webAppParser);
        super.log.debug("Initialized: " + webApp);
        return webApp;
    }

    @Override
    public void performUndeploy(final String warUrl) throws Exception {
        // A missing application and a missing stored context both end in DeploymentException.
        final WebApplication wa = this.getDeployedApp(warUrl);
        Context ctx = null;
        if (wa != null) {
            ctx = (Context) wa.getAppData();
        }
        if (ctx == null)
            throw new DeploymentException("URL " + warUrl + " is not deployed");
        final String path = ctx.getPath();

        // The host comes from the service in the shared embedded field, not from a new deployTo
        // lookup.
        final StandardEngine ec = (StandardEngine) embedded.getContainer();
        final StandardHost ch = (StandardHost) ec.findChild(ec.getDefaultHost());
        ch.remove(path);
    }

    /**
     * Setup the context with the webAppentries.
     */
    private void contextInit(final Context ctx, final WebApplication webApp,
                             final WebDescriptorParser webAppParser) throws Exception {
        // Set first, so the context stays attached even when the method returns early below.
        webApp.setAppData(ctx);
        try {
            final ServletContext servletCtx = ctx.getServletContext();
            // Without a servlet context or a web.xml the method returns normally, and webApp gets
            // no descriptor elements.
            if (servletCtx == null)
                return;

            // Check for the web application metadata
            final InputStream is = servletCtx.getResourceAsStream("/WEB-INF/web.xml");
            if (is == null) {
                super.log.warn("No /WEB-INF/web.xml descriptor found");
                return;    // Nothing to do
            }

            // Set the authentication cache of every authenticator valve to false.
            final StandardContext sctx = (StandardContext) ctx;
            final Valve[] valves = sctx.getValves();
            // Turns off the principal cache on every authenticator valve of this context.
            for (int v = 0; v < valves.length; v++) {
                if (valves[v] instanceof AuthenticatorBase) {
                    final AuthenticatorBase authenticator = (AuthenticatorBase) valves[v];
                    authenticator.setCache(false);
                }
            }

            // getup the domdocument
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // Known DTDs are read from the classpath; see LocalResolver.
            builder.setEntityResolver(new LocalResolver());
            final Document doc = builder.parse(is);
            final Element webAppElement = doc.getDocumentElement();

            // Parse the <jboss-web> descriptor
            Element jbossWebElement = null;
            final InputStream jbossWebIS = servletCtx.getResourceAsStream("/WEB-INF/jboss-web.xml");
            // jboss-web.xml is optional; when it is absent, a null element goes to the parser and
            // is stored.
            if (jbossWebIS != null) {
                final Document webdoc = builder.parse(jbossWebIS);
                jbossWebElement = webdoc.getDocumentElement();
            }

            // Descriptors are parsed with the context's own webapp class loader, not the thread
            // loader.
            final ClassLoader scl = ctx.getLoader().getClassLoader();

            System.out.println("scl : " + scl);

            // Parse the web application descriptors
            webAppParser.parseWebAppDescriptors(scl, webAppElement, jbossWebElement);

            // Store the web-app and jboss-web info
            webApp.setWebApp(webAppElement);
            webApp.setJbossWeb(jbossWebElement);
        } catch (final Exception e) {
            super.log.error("Failed to setup web application ENC", e);
            // On any failure the context is removed from its parent before the exception is
            // rethrown, so the failed deploy leaves no installed context.
            ctx.getParent().removeChild(ctx);
            throw e;
        }
    }

    /**
     * Resolves the known web application DTDs from the context class loader.
     */
    private class LocalResolver implements EntityResolver {
        /**
         * Maps DOCTYPE public ids to classpath resource paths; both JBoss ids share one DTD.
         */
        private HashMap dtds = new HashMap();

        public LocalResolver() {
            dtds.put("-//JBoss//DTD Web Application 2.2//EN",
                    "org/jboss/metadata/jboss-web.dtd");
            dtds.put("-//JBoss//DTD Web Application 2.3//EN",
                    "org/jboss/metadata/jboss-web.dtd");
            dtds.put("-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN",
                    "javax/servlet/resources/web-app_2_2.dtd");
            dtds.put("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
                    "javax/servlet/resources/web-app_2_3.dtd");
        }

        @Override
        public InputSource resolveEntity(final String publicId,
                                         final String systemId) {
            // Resolution uses only the public id; systemId is ignored.
            final String resLocation = (String) dtds.get(publicId);
            InputSource is = null;
            if (resLocation != null) {
                try {
                    final InputStream dtdIS =
                            Thread.currentThread().getContextClassLoader().getResourceAsStream(resLocation);
                    // A missing resource or an exception gives null, which tells the parser to use
                    // its default resolution.
                    if (dtdIS != null)
                        is = new InputSource(dtdIS);
                } catch (final Exception e) {/* will return null input source */
                }
            }
            return is;
        }
    }
}
