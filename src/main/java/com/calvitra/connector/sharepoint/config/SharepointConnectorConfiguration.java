/*
 * Registers the Sharepoint connector beans with Spring. A single JsonHelper is created and shared:
 * it is injected into the RequestHelper, and again, together with that RequestHelper, into the
 * SharepointConnector.
 */
package com.calvitra.connector.sharepoint.config;

import com.calvitra.connector.sharepoint.SharepointConnector;
import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.connector.sharepoint.helper.RequestHelper;
import com.calvitra.docrepostarter.DocumentConnector;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SharepointConnectorConfiguration {

    @Bean
    public JsonHelper jsonHelper() {
        return new JsonHelper();
    }

    @Bean
    public RequestHelper requestHelper(JsonHelper jsonHelper) {
        return new RequestHelper(jsonHelper);
    }

    @Bean
    public DocumentConnector documentConnectorInterface(JsonHelper jsonHelper, RequestHelper requestHelper) {
        return new SharepointConnector(jsonHelper, requestHelper);
    }
}
