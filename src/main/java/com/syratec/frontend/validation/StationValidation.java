/*
 * Checks and normalises station fields one at a time: string inputs are trimmed, rejected when
 * missing, blank, over-long or outside an allowed set, and returned trimmed, while numeric inputs
 * are range-checked and returned unchanged. Each rejection passes an error code and message to the
 * shared ExceptionManager's thrw. The station uid and SIP username checks also ask
 * ConfigStationTable whether the value is already in a named column, so their outcome depends on
 * that table's current rows. No per-call state is kept, and one lazily created instance is shared
 * through instance().
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationValidation {

    /**
     * Volatile so that the double-checked locking in instance() cannot hand another thread a
     * partly constructed object.
     */
    private static volatile StationValidation stationValidation = null;
    private static final Logger logger = LoggerFactory.getLogger(StationValidation.class);
    private static final ExceptionManager exception = ExceptionManager.instance();

    /**
     * The second null test inside the lock stops two threads that both saw null from each creating
     * an instance.
     */
    public static StationValidation instance() {
        if (stationValidation == null) {
            synchronized (StationValidation.class) {
                if (stationValidation == null) {
                    stationValidation = new StationValidation();
                }
            }
        }
        return stationValidation;
    }

    public String validateRegion(String region){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate region [ " + region + "] ");
        }

        // The null test comes first so the short-circuit keeps the later calls off a null value;
        // unlike the other text checks here, "0" is accepted as a region.
        if(region == null || region.isEmpty() || region.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Could not find region in station validation ");
        }

        region = region.trim();

        return region;
    }

    /**
     * The two flags pick the table lookup: isExist rejects a uid already in the stationUid column,
     * doesNotExist rejects one absent from it, and with both false no query is made; with both
     * true every uid is reported, since it either exists or not.
     */
    public String validateStationUid(String stationUid, boolean isExist, boolean doesNotExist) {
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate station id [" + stationUid + "] " );
        }

        // A uid of "0" counts as missing, like null, empty or whitespace-only input, e.g. " 0 "
        // trims to "0" and is refused.
        if (stationUid == null || stationUid.isEmpty() || stationUid.trim().isEmpty() || stationUid.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_STATION_ID_NOT_FOUND, "Could not find station id while validating station id ");
        }

        stationUid = stationUid.trim();

        // The limit is checked after trimming, so "  abc  " measures 3 characters; 50 passes and
        // 51 is reported.
        if (stationUid.length() > 50) {
            exception.thrw(ExceptionManager.NVOIP_STATION_STATION_UID_LARGER_THAN_50_CHARACTERS, "The station id [" + stationUid + "] is larger than 51 characters [" + stationUid.length() + " > 50 ] ");
        }

        if (isExist && ConfigStationTable.instance().isColExist("stationUid", stationUid)) {
            exception.thrw(ExceptionManager.NVOIP_STATION_ALREADY_EXIST, "The station id [" + stationUid + "] already exist ");
        }

        if (doesNotExist && !ConfigStationTable.instance().isColExist("stationUid", stationUid)) {
            exception.thrw(ExceptionManager.NVOIP_STATION_DOES_NOT_EXIST, "The station id [" + stationUid + "] does not exist ");
        }

        if(logger.isDebugEnabled()){
            logger.debug("Station id [" + stationUid + "] successfully validated " );
        }

        return stationUid;
    }

    public String validateHa1(String ha1){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate ha1 " );
        }

        // Same missing-value rule as the uid: null, blank, or "0" once trimmed.
        if (ha1 == null || ha1.isEmpty() || ha1.trim().isEmpty() || ha1.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_HA1_NOT_FOUND, "Could not find ha1 while validating ha1 ");
        }

        ha1 = ha1.trim();

        if (ha1.length() > 50) {
            // Unlike the uid message, the ha1 value itself is not put into the text.
            exception.thrw(ExceptionManager.NVOIP_STATION_HA1_LARGER_THAN_50_CHARACTERS, "The ha1 is larger than 51 characters ");
        }

        if(logger.isDebugEnabled()){
            logger.debug("ha1 successfully validated " );
        }

        return ha1;
    }

    public String validatePassword(String password){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate password " );
        }

        // Null, blank or "0" after trimming counts as no password.
        if (password == null || password.isEmpty() || password.trim().isEmpty() || password.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_PASSWORD_NOT_FOUND, "Could not find password while validating password ");
        }

        password = password.trim();

        if (password.length() > 50) {
            // Neither this message nor the debug logging includes the password value.
            exception.thrw(ExceptionManager.NVOIP_STATION_PASSWORD_LARGER_THAN_50_CHARACTERS, "The password is larger than 51 characters ");
        }

        if(logger.isDebugEnabled()){
            logger.debug("password successfully validated " );
        }

        return password;
    }

    public String validateRegistrar(String registrar){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate Registrar [" + registrar + "] " );
        }

        // The registrar gets only the missing-value checks; no length limit is applied.
        if (registrar == null || registrar.isEmpty() || registrar.trim().isEmpty() || registrar.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Could not find registrar while validating registrar ");
        }

        registrar = registrar.trim();

        if(logger.isDebugEnabled()){
            logger.debug("registrar [" + registrar + "] successfully validated " );
        }

        return registrar;
    }

    public String validateURI(String uri){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate uri [" + uri + "] " );
        }

        if (uri == null || uri.isEmpty() || uri.trim().isEmpty() || uri.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_STATION_URI_NOT_FOUND, "Could not find uri while validating uri ");
        }

        uri = uri.trim();

        // URIs may be up to 1024 characters after trimming, against 50 for the uid, ha1 and
        // password.
        if (uri.length() > 1024) {
            exception.thrw(ExceptionManager.NVOIP_STATION_URI_LARGER_THAN_1024_CHARACTERS, "The uri [" + uri + " ] is larger than 1024 characters ");
        }

        if(logger.isDebugEnabled()){
            logger.debug("ha1 [" + uri + "] successfully validated " );
        }

        return uri;
    }

    public long validateSipUsername(long sipUsername){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate sip username [" + sipUsername + "] " );
        }

        // Zero and negative numbers are reported before the table lookup, e.g. 0 or -5.
        if (sipUsername <= 0) {
            exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_STATION_SIP_USERNAME_IS_SMALLER_THAN_ZERO, "The sip user [" + sipUsername + "] must be larger than 0 ");
        }

        // There is no flag here as in validateStationUid: a username already in the username
        // column is always reported.
        if (ConfigStationTable.instance().isColExist("username", sipUsername)) {
            exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_SIP_USERNAME_ALREADY_EXISTS, "The sip user [" + sipUsername + "] already exist ");
        }

        if(logger.isDebugEnabled()){
            logger.debug("sip username [" + sipUsername + "] successfully validated " );
        }

        return sipUsername;
    }

    public long validateSipUsername(String sipUsername) {
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate string sip username [" + sipUsername + "] " );
        }

        if(sipUsername == null) {
            exception.thrw(ExceptionManager.NVOIP_STATION_SIP_USERNAME_DOES_NOT_EXIST, "The sip user is empty ");
        }

        // The Long constructor throws NumberFormatException for text that is not a plain number,
        // such as "12a", "" or " 12 ", since nothing is trimmed first; a parsed value then goes
        // through the long overload.
        return validateSipUsername(new Long(sipUsername));
    }

    public int validateType(int type){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate type [" + type + "] " );
        }

        // Only 1, 2 and 3 pass: 0 is reported here and 4 by the next check.
        if (type < 1) {
            exception.thrw(ExceptionManager.NVOIP_STATION_STATION_VALIDATION_TYPE_IS_SMALLER_THAN_ONE, "The station type [" + type + " < 1]");
        }

        if (type >= 4){
            exception.thrw(ExceptionManager.NVOIP_STATION_STATION_VALIDATION_TYPE_IS_LARGER_OR_EQUALS_TO_FOUR, "The station type [" + type + " >= 4]");
        }

        if(logger.isDebugEnabled()){
            logger.debug("type [" + type + "] successfully validated " );
        }

        return type;
    }

    public String validateType(String type){
        if(logger.isDebugEnabled()){
            logger.debug("Trying to validate string type [" + type + "] " );
        }

        if(type == null || type.isEmpty() || type.trim().isEmpty() || type.trim().equals("0")){
            exception.thrw(ExceptionManager.NVOIP_STATION_STATION_VALIDATION_TYPE_CANNOT_FIND_TYPE, "Cannot find the station type " );
        }

        type = type.trim();

        // The comparison is exact and case-sensitive after trimming, so " gateway " passes but
        // "Gateway" is refused.
        if(!type.equals("softphone") && !type.equals("gateway") && !type.equals("pstn")) {
            exception.thrw(ExceptionManager.NVOIP_STATION_STATION_VALIDATION_TYPE_INVALID_TYPE, "The station type [" + type + "] is not softphone, gateway or pstn " );
        }

        if(logger.isDebugEnabled()){
            logger.debug("type string [" + type + "] successfully validated " );
        }

        return type;
    }

}
