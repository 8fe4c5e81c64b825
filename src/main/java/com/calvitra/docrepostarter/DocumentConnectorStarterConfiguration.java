package com.calvitra.docrepostarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.EventListener;

/**
 * Configuration class for the DocumentConnectorStarter.
 * <p>
 * This class is responsible for checking the application context for the presence of a DocumentConnector Implementation.
 * </p>
 */
@Configuration
public class DocumentConnectorStarterConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentConnectorStarterConfiguration.class);

    private static final String DEFAULT_IMPLEMENTATION = "com.calvitra.connector.sharepoint.SharepointConnector";
    private static final String DEFAULT_IMPLEMENTATION_GRADLE = "com.calvitra:vt-sharepoint-connector";

    /**
     * Spring publishes ApplicationContextEvent on refresh, start, stop and close, so this check
     * can run more than once for one context.
     */
    @EventListener(ApplicationContextEvent.class)
    public void checkImplementation() {
        if (!hasAtLeastOneImplementation()) {
            handleMissingImplementation();
        }
    }

    /**
     * Checks if there is at least one implementation of DocumentConnector.
     *
     * @return true if at least one implementation of DocumentConnector exists, false otherwise.
     */
    private boolean hasAtLeastOneImplementation() {
        try {
            // Only this class name counts; any other DocumentConnector implementation fails the
            // check.
            Class.forName(DEFAULT_IMPLEMENTATION);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Logs detailed instructions on how to include an implementation of DocumentConnector.
     */
    private void handleMissingImplementation() {
        String errorMessage = "No implementation of DocumentConnector found!\n" +
                "Please include the following dependency in your project:\n" +
                "-" + DEFAULT_IMPLEMENTATION + "\n" +
                "Example for Gradle:\n" +
                "implementation '" + DEFAULT_IMPLEMENTATION_GRADLE + ":${version}'\n";
        // Logged only at debug level and nothing is thrown, so startup continues; ${version} is
        // printed literally.
        LOGGER.debug(errorMessage);
    }
}
