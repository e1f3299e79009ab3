/*
 * Holds one shared set of checks for the fields of a farm configuration record. Each validate
 * method takes one raw input, passes an ExceptionManager code and message to thrw when the value
 * is null, empty or blank (or zero for the int fields), and returns the value trimmed or
 * converted. A few go further: a 50-character limit on farm uid, data center and SIP domain,
 * ConfigFarmTable lookups for the farm uid, a fixed two-name list for the data center, and IP
 * parsing handed to ValidationManager. No field changes after creation, so the methods can be
 * called in any order.
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.manager.ExceptionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FarmValidation {
    /**
     * Volatile so that a thread which reads a non-null reference in instance() also sees a fully
     * built object; it is written once, under the class lock.
     */
    private static volatile FarmValidation farmValidation = null;
    private final static Logger logger = LoggerFactory.getLogger(FarmValidation.class);
    private final static ExceptionManager exception = ExceptionManager.instance();
    private static final String IP_PATTERN =
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static FarmValidation instance () {
        if(farmValidation == null) {
            synchronized (FarmValidation.class) {
                if(farmValidation == null) {
                    farmValidation = new FarmValidation();
                }
            }
        }
        return farmValidation;
    }

    public boolean validateIp (String ip) {
        // The pattern is compiled again on every call; matches() demands that the whole string
        // fit, so text around a valid address makes it fail.
        Pattern pattern = Pattern.compile(IP_PATTERN);
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    /**
     * The uid is trimmed and must then be at most 50 characters. isExists reports a uid already in
     * ConfigFarmTable, and doesNotExist reports one that is absent. With both flags false no table
     * lookup is made; with both true every uid is reported.
     */
    public String validateFarmUid(String farmUid, boolean isExists, boolean doesNotExist) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate farm uid [" + farmUid+"] ");
        }
        // The null test comes first so isEmpty and trim are never called on null; the trimmed test
        // also catches input made only of spaces.
        if(farmUid==null || farmUid.isEmpty() || farmUid.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_FARM_UID_NOT_FOUND, "Could not find farm id in farm validation ");
        }
        farmUid = farmUid.trim();
        // The limit applies after trimming, so padding doesn't count: "  abc  " has length 3, and
        // 50 characters pass while 51 fail.
        if(farmUid.length()>50) {
            exception.thrw(ExceptionManager.NVOIP_FARM_FARM_UID_LARGER_THAN_51_CHARACTERS, "The farm uid ["+farmUid+"] is larger than 51 characters ["+farmUid.length()+" > 50 ] ");
        }
        // Each flag makes its own ConfigFarmTable.instance().get call on the trimmed uid, so a
        // padded uid is looked up without its spaces.
        if(isExists) {
            if (ConfigFarmTable.instance().get(farmUid) != null) {
                exception.thrw(ExceptionManager.NVOIP_FARM_FARM_ID_ALREADY_EXIST, "The farm [" + farmUid + "] already exist ");
            }
        }
        if(doesNotExist) {
            if (ConfigFarmTable.instance().get(farmUid) == null) {
                exception.thrw(ExceptionManager.NVOIP_FARM_FARM_ID_DOES_NOT_EXIST, "The farm [" + farmUid + "] does not exist ");
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Farm Uid ["+farmUid+"] successfully validated ");
        }
        // Callers should keep this trimmed value rather than their raw input, since it is the form
        // the length and table checks saw.
        return farmUid;
    }

    /**
     * Matches the trimmed name without regard to case and maps it to a number: "  Atlanta "
     * becomes "atlanta" and returns 2, "Santa Clara" returns 1.
     */
    public int validateDataCenter (String dataCenter) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate data center ["+dataCenter+"] ");
        }
        if(dataCenter==null || dataCenter.isEmpty() || dataCenter.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_DATA_CENTER_NOT_FOUND, "Cannot find data center in farm validation ");
        }
        dataCenter = dataCenter.trim();
        if(dataCenter.length()>50) {
            exception.thrw(ExceptionManager.NVOIP_FARM_DATA_CENTER_LARGER_THAN_51_CHARACTERS, "The data center ["+dataCenter+"] is larger than 51 characters ["+dataCenter.length()+" > 50 ] ");
        }
        // The nested tests report an invalid name only when it equals neither "santa clara" nor
        // "atlanta".
        if(!dataCenter.toLowerCase().equals("santa clara")) {
            if(!dataCenter.toLowerCase().equals("atlanta")) {
                exception.thrw(ExceptionManager.NVOIP_FARM_DATA_CENTER_INVALID, "The data center is invalid ["+dataCenter+"!=Atlanta,santa Clara] ");
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("The Data Center ["+dataCenter+"] successfully validated ");
        }
        if(dataCenter.toLowerCase().equals("santa clara")) {
            return 1;
        } else if(dataCenter.toLowerCase().equals("atlanta")) {
            return 2;
        }
        // Reached only when the name matched neither city and the thrw call above did not end the
        // method.
        return 0;
    }

    /**
     * Only presence is checked here; unlike validateOutboundNumberDomain, no address format is
     * applied.
     */
    public String validateCoreVip(String coreVip) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate coreVip [" + coreVip+"] ");
        }
        if(coreVip==null || coreVip.isEmpty() || coreVip.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_CORE_IP_NOT_FOUND, "Could not find coreVip in farm validation ");
        }
        coreVip = coreVip.trim();
        if(logger.isDebugEnabled()) {
            logger.debug("coreVip ["+coreVip+"] successfully validated ");
        }
        return coreVip;
    }

    public String validateBeVip(String beVip) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate beVip [" + beVip+"] ");
        }
        if(beVip==null || beVip.isEmpty() || beVip.trim().isEmpty()) {
            // A literal code instead of a named ExceptionManager constant; validateFeVip uses the
            // same one, so the two fields are told apart only by message.
            exception.thrw(2000001L, "Could not find beVip in farm validation ");
        }
        beVip = beVip.trim();
        if(logger.isDebugEnabled()) {
            logger.debug("beVip ["+beVip+"] successfully validated ");
        }
        return beVip;
    }

    public String validateFeVip(String feVip) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate feVip [" + feVip+"] ");
        }
        if(feVip==null || feVip.isEmpty() || feVip.trim().isEmpty()) {
            exception.thrw(2000001L, "Could not find feVip in farm validation ");
        }
        feVip = feVip.trim();
        if(logger.isDebugEnabled()) {
            logger.debug("feVip ["+feVip+"] successfully validated ");
        }
        return feVip;
    }

    public String validateRegion(String region) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate region [ "+region+"] ");
        }
        if(region==null || region.isEmpty() || region.trim().isEmpty()) {
            // Uses the general NVOIP_NOT_FOUND code rather than a farm-specific one.
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Could not find region in farm validation ");
        }
        region = region.trim();
        return region;
    }

    public String validateOutboundProxy(String outboundProxy) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate outbound proxy [ "+outboundProxy+"] ");
        }
        if(outboundProxy==null || outboundProxy.isEmpty() || outboundProxy.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_OUTBOUND_PROXY_NOT_FOUND, "Could not find outbound proxy in farm validation ");
        }
        outboundProxy = outboundProxy.trim();
        // No isDebugEnabled guard is needed because the message is a constant string with no
        // concatenation to save.
        logger.debug("Outbound proxy successfully validated ");
        return outboundProxy;
    }

    public String validateStationRegistrar(String stationRegistrar) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate stationRegistrar [ "+stationRegistrar+"] ");
        }
        if(stationRegistrar==null || stationRegistrar.isEmpty() || stationRegistrar.trim().isEmpty()) {
            // Uses the outbound proxy code and message, so a blank registrar can't be told apart
            // from a blank outbound proxy by the error alone.
            exception.thrw(ExceptionManager.NVOIP_FARM_OUTBOUND_PROXY_NOT_FOUND, "Could not find outbound proxy in farm validation ");
        }
        stationRegistrar = stationRegistrar.trim();
        logger.debug("stationRegistrar successfully validated ");
        return stationRegistrar;
    }

    public int validateEventSocketPort (int eventSocketPort) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate Event Socket Port ["+eventSocketPort+"] ");
        }
        // An int can't be null, so zero stands for a missing port; negative values or values above
        // 65535 are not rejected here.
        if(eventSocketPort==0) {
            exception.thrw(ExceptionManager.NVOIP_FARM_EVENT_SOCKET_PORT_NOT_FOUND, "The event socket port is empty ");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Event socket port [ "+eventSocketPort+"] successfully validated ");
        }
        return eventSocketPort;
    }

    public String validateEventSocketPassword (String eventSocketPassword) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate event socket password ["+eventSocketPassword+"] ");
        }
        if(eventSocketPassword==null || eventSocketPassword.isEmpty() || eventSocketPassword.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_EVENT_SOCKET_PASSWORD_NOT_FOUND, "The event socket password is empty ");
        }
        eventSocketPassword = eventSocketPassword.trim();
        if(logger.isDebugEnabled()) {
            logger.debug("Event Socket Password ["+eventSocketPassword+"] successfully validated ");
        }
        return eventSocketPassword;
    }

    public int validateExtensionLength (int extensionLength) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate extension length ["+extensionLength+"] ");
        }
        // As with the port, only zero counts as missing; any other value, negative included, is
        // accepted.
        if(extensionLength==0) {
            exception.thrw(ExceptionManager.NVOIP_FARM_EXTENSION_LENGTH_NOT_FOUND, "The extension length is empty ");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Extension Length ["+extensionLength+"] successfully validated ");
        }
        return extensionLength;
    }

    public String validateExtensionEchoTest (String extensionEchoTest) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate extension echo test ["+extensionEchoTest+"] ");
        }
        if(extensionEchoTest==null || extensionEchoTest.isEmpty() ||extensionEchoTest.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_EXTENSION_ECHO_TEST_NOT_FOUND, "The extension echo test is empty ");
        }
        extensionEchoTest = extensionEchoTest.trim();
        if(logger.isDebugEnabled()) {
            logger.debug("Extension Echo Test ["+extensionEchoTest+"] successfully validated ");
        }
        return extensionEchoTest;
    }

    public String validateExtensionQueue (String extensionQueue) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate extension queue ["+extensionQueue+"] ");
        }
        if(extensionQueue==null || extensionQueue.isEmpty() ||extensionQueue.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_EXTENSION_QUEUE_NOT_FOUND, "The extension queue is empty ");
        }
        extensionQueue = extensionQueue.trim();
        if(logger.isDebugEnabled()) {
            logger.debug("Extension Queue ["+extensionQueue+"] successfully validated ");
        }
        return extensionQueue;
    }

    public String validateExtensionMrcp (String extensionMrcp) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate extension mrcp ["+extensionMrcp+"] ");
        }
        if(extensionMrcp==null || extensionMrcp.isEmpty() ||extensionMrcp.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_EXTENSION_MRCP_NOT_FOUND, "The extension mrcp is empty ");
        }
        if(logger.isDebugEnabled()) {
            // Logged before trimming, so the debug line shows any padding, while the returned
            // value has none.
            logger.debug("Extension Mrcp ["+extensionMrcp+"] successfully validated ");
        }
        extensionMrcp = extensionMrcp.trim();
        return extensionMrcp;
    }

    public String validateExtensionMrcpResponse (String extensionMrcpResponse) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate extension mrcp response ["+extensionMrcpResponse+"] ");
        }
        if(extensionMrcpResponse==null || extensionMrcpResponse.isEmpty() ||extensionMrcpResponse.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_EXTENSION_MRCP_RESPONSE_NOT_FOUND, "The extension mrcp response is empty ");
        }
        extensionMrcpResponse = extensionMrcpResponse.trim();
        if(logger.isDebugEnabled()) {
            logger.debug("Extension Mrcp Response ["+extensionMrcpResponse+"] successfully validated ");
        }
        return extensionMrcpResponse;
    }

    public String validateFrontendUrl (String frontendUrl) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validated frontend url ["+frontendUrl+"] ");
        }
        if(frontendUrl==null || frontendUrl.isEmpty() ||frontendUrl.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_FRONTEND_URL_NOT_FOUND, "The frontend url is not found ");
        }
        if(logger.isDebugEnabled()) {
            // As in validateExtensionMrcp, the log shows the untrimmed url and the trimmed one is
            // returned.
            logger.debug("Frontend url ["+frontendUrl+"] successfully validated ");
        }
        frontendUrl = frontendUrl.trim();
        return frontendUrl;
    }

    public long validateOutboundNumberDomain(String outboundNumberDomain) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate outbound number domain ["+outboundNumberDomain+"] ");
        }
        if(outboundNumberDomain==null || outboundNumberDomain.isEmpty() ||outboundNumberDomain.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_OUTBOUND_NUMBER_DOMAIN_NOT_FOUND, "Could not find outbound number domain ip in farm validation ");
        }
        outboundNumberDomain = outboundNumberDomain.trim();
        // The trimmed text goes to ValidationManager with the flag true, and its long result is
        // what this method returns instead of the string.
        long ip = ValidationManager.instance().validateIpAddress(outboundNumberDomain, true);
        // A result of zero or below is treated as an invalid address.
        if(ip<=0) {
            exception.thrw(ExceptionManager.NVOIP_FARM_OUTBOUND_NUMBER_DOMAIN_INVALID, "The core ip is invalid ["+outboundNumberDomain+"] ");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Outbound Number Domain ["+outboundNumberDomain+"] successfully validated ");
        }
        return ip;
    }

    public String validateSipDomain(String sipDomain) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate sip domain ["+sipDomain+"] ");
        }
        if(sipDomain==null || sipDomain.isEmpty() || sipDomain.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_FARM_SIP_DOMAIN_NOT_FOUND, "Could not find sip domain while validating domain id ");
        }
        sipDomain = sipDomain.trim();
        // Same 50-character limit after trimming as the farm uid and data center.
        if(sipDomain.length()>50) {
            exception.thrw(ExceptionManager.NVOIP_FARM_SIP_DOMAIN_LARGER_THAN_51_CHARACTERS, "The sip domain ["+sipDomain+"] is larger than 51 characters ["+sipDomain.length()+" > 50 ] ");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Sip domain ["+sipDomain+"] successfully validated ");
        }
        return sipDomain;
    }

}
