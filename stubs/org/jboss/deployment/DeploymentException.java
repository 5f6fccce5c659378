/* Stand-in for JBoss 2.4's DeploymentException, which no registry serves. */
package org.jboss.deployment;

public class DeploymentException extends Exception {
    public DeploymentException(final String message) {
        super(message);
    }

    public DeploymentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
