/*
 * Serves two plain-text GET endpoints for monitoring: a liveness check and a build-version report,
 * each returned directly as the response body.
 */
package com.syratec.frontend.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MonitorController {

    private static final Logger logger = LoggerFactory.getLogger(MonitorController.class);

    @ResponseBody
    @RequestMapping(value = "/v1/heartbeat", method = RequestMethod.GET)
    public String heartbeat() {
        // No dependency is checked, so this reply shows only that the application is answering
        // requests.
        return "OK";
    }

    @ResponseBody
    @RequestMapping(value = "/v1/buildVersion", method = RequestMethod.GET)
    public String version() {
        // The value is a literal, not read from build metadata, so it changes only when this line
        // is edited.
        final String buildVersion = "1.169 Thu Apr  2 05:01:09 MSK 2020";
        logger.debug("The build version is [" + buildVersion + "] ");
        return buildVersion;
    }

}
