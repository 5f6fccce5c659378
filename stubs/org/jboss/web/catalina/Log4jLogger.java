/* Stand-in for JBoss 2.4's Log4jLogger, which no registry serves: a Catalina Logger that writes to log4j. */
package org.jboss.web.catalina;

import org.apache.catalina.logger.LoggerBase;
import org.apache.log4j.Category;

public class Log4jLogger extends LoggerBase {
    private Category category;

    public Log4jLogger(final Category category) {
        this.category = category;
    }

    public void log(final String message) {
        this.category.info(message);
    }
}
