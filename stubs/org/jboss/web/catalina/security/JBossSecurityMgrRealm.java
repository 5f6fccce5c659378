/* Stand-in for JBoss 2.4's JBossSecurityMgrRealm, which no registry serves: it knows no users, so every sign-in is refused. */
package org.jboss.web.catalina.security;

import java.security.Principal;

import org.apache.catalina.realm.RealmBase;

public class JBossSecurityMgrRealm extends RealmBase {
    private boolean useJAAS;

    public void setUseJAAS(final boolean useJAAS) {
        this.useJAAS = useJAAS;
    }

    protected String getName() {
        return "JBossSecurityMgrRealm";
    }

    protected String getPassword(final String username) {
        return null;
    }

    protected Principal getPrincipal(final String username) {
        return null;
    }
}
