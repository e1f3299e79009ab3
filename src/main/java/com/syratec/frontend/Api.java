/*
 * Holds the constants that name request and model keys, URI path templates, HTTP methods, channel
 * event names and feature flags for the frontend. It has no behavior and no state: every member is
 * public static final. The String and int members are compile-time constants, so they can go
 * straight into annotation attributes and are inlined into callers at compile time. Path templates
 * use Spring's {name} and {name:regex} syntax. Any handler that binds them must use the variable
 * names exactly as spelled here, case included.
 */
package com.syratec.frontend;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Has only static members, but Java still gives it an implicit public no-argument constructor, so
 * nothing stops instances from being made.
 */
public class Api {

    /**
     * Lowercase verb names as plain strings. The RequestMethod enum values for the same four verbs
     * are declared near the end of the class.
     */
    public static final String POST = "post";
    public static final String PUT = "put";
    public static final String GET = "get";
    public static final String DELETE = "delete";
    public static final String BACKEND = "backend";
    public static final String FRONTEND = "frontend";
    public static final String API = "api";
    /**
     * Same text, vccUrl, as VCC_URL further down, so the two names give equal keys and changing
     * one alone would split them.
     */
    public static final String VCCURL = "vccUrl";
    public static final String API_STATUS = "apistatus";
    public static final String UI = "ui";
    public static final String SAVE = "save";
    public static final String DB = "db";
    /**
     * Uppercase, unlike almost every other key here, and String.equals is case-sensitive, so "ok"
     * would not match it.
     */
    public static final String OK = "OK";
    public static final String MODEL = "model";
    public static final String SESSION = "session";
    public static final String VIEW = "view";
    public static final String API_MODEL = "apiModel";
    public static final String TOPIC = "topic";
    public static final String IVR = "ivr";
    public static final String FARM = "farm";
    public static final String DOMAIN = "domain";
    public static final String USER = "user";
    public static final String STATION = "station";
    public static final String NUMBER = "number";
    public static final String EVENT = "event";
    public static final String CONFERENCE = "conference";
    public static final String CALL = "call";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String LANGUAGE = "language";
    public static final String TIME_ZONE = "timeZone";
    public static final String INTL_ENABLED = "intlEnabled";

    /**
     * Action names. Several reappear as the last segment of the literal path templates below, for
     * example connect at the end of API_STATION_CONNECT. The templates do not concatenate these
     * constants, so editing one leaves the other unchanged.
     */
    public static final String CONNECT = "connect";
    public static final String PARK = "park";
    public static final String CREATE_CONF = "createConference";
    public static final String BRIDGE = "bridge";
    public static final String DIAL = "dial";
    public static final String MONITOR = "monitor";   
    public static final String STOP_MONITOR = "stopMonitor";   
    public static final String INBOUND_CALL = "inboundCall"; 
    public static final String PLAY_FILE = "playFile"; 
    
    public static final String HANGUP = "hangup";
    public static final String ANSWER = "answer";

    public static final String ADD = "add";
    public static final String KICK = "kick";

    /**
     * Same text as the final segment of API_FARM_FS_MAINTENANCE, API_FARM_FS_INSERVICE and
     * API_FARM_FS_STATUS, which spell it out literally rather than referencing these fields.
     */
    public static final String FS_MAINTENANCE = "FSMaintenance";
    public static final String FS_INSERVICE = "FSInservice";
    public static final String FS_STATUS = "FSStatus";

    public static final String FARM_ID = "farmId";
    public static final String FARM_UID = "farmUid";
    public static final String BUILD_VERSION = "buildVersion";
    public static final String VERSION = "version";
    public static final String HEARTBEAT = "heartbeat";

    public static final String SIP_DOMAIN = "sipDomain";
    public static final String CORE_VIP = "coreVip";
    public static final String BE_VIP = "beVip";
    public static final String FE_VIP = "feVip";
    public static final String OUTBOUND_PROXY = "outboundProxy";
    public static final String EVENT_SOCKET_PORT = "eventSocketPort";
    public static final String EVENT_SOCKET_PASSWORD = "eventSocketPassword";

    public static final String SIP_INTERFACE = "sipInterface";
    public static final String EXTENSION_LENGTH = "extensionLength";
    public static final String EXTENSION_ECHOTEST = "extensionEchoTest";
    public static final String EXTENSION_QUEUE = "extensionQueue";
    public static final String EXTENSION_MRCP = "extensionMrcp";
    public static final String EXTENSION_MRCP_RESPONSE = "extensionMrcpResponse";

    public static final String FRONTEND_URL = "frontendUrl";
    public static final String VCC_URL = "vccUrl";
    public static final String OUTBOUND_NUMBER_DOMAIN = "outboundNumberDomain";
    public static final String DATA_CENTER = "dataCenter";
    public static final String POP_ID = "popId";
    public static final String REGION = "region";
    public static final String DOMAIN_ID = "domainId";
    public static final String DOMAIN_UID = "domainUid";
    public static final String DOMAIN_NAME = "domainName";
    public static final String TYPE = "type";
    public static final String VCC_CONTACT = "vccContact";

    public static final String USER_ID = "userId";
    public static final String USER_UID = "userUid";
    public static final String EXTENSION = "extension";
    public static final String EMAIL = "email";
    public static final String ROLES = "roles";
    /**
     * Two spellings of each name key exist side by side: FName/LName and firstName/lastName. They
     * are different strings, so a value stored under one is never found by a lookup with the
     * other.
     */
    public static final String FNAME = "FName";
    public static final String FIRST_NAME = "firstName";
    public static final String LNAME = "LName";
    public static final String LAST_NAME = "lastName";
    public static final String CALLER_ID = "callerId";
    public static final String MUSIC_ON_HOLD = "musicOnHold";

    public static final String STATION_ID = "stationId";
    public static final String STATION_UID = "stationUid";
    public static final String USERNAME = "username";
    public static final String EXPIRES = "expires";
    public static final String CONTACT = "contact";
    public static final String HA1 = "ha1";
    public static final String SIP_USERNAME = "sipUsername";

    public static final String NUMBER_ID = "numberId";
    /**
     * The constant is called FEATURE but its value is featureName, which is the variable name used
     * by the FEATURE_* templates below.
     */
    public static final String FEATURE = "featureName";
    public static final String PROVIDER_ID = "providerId";
    public static final String SIP_CODE = "sipCode";
    public static final String CODEC_ID = "codecId";
    public static final String SOUND_ID = "soundId";
    /**
     * Equal to NUMBER, both "number", so the two are interchangeable as keys.
     */
    public static final String NUMBER_COL = "number";
    public static final String INTL_CODE = "intlCode";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String AREA_CODE = "areaCode";
    public static final String ROW_TIME = "rowTime";

    public static final String EVENT_ID = "eventId";

    /**
     * Differs from CALLID only in case: callId versus callid. Spring binds path variables by exact
     * name. CONF_KICK and EVENT_HEADER use {callId}, while every CALL_* template uses {callid}.
     */
    public static final String CALL_ID = "callId";

    public static final String CALLID = "callid";

    /**
     * Same split as CALL_ID/CALLID. CALL_BRIDGE and CALL_BREAK_BRIDGE declare {toCallid}, which
     * matches TO_CALLID, not this toCallId.
     */
    public static final String TO_CALL_ID = "toCallId";

    public static final String TO_CALLID = "toCallid";

    public static final String CONF_ID = "confId";

    public static final String TO_USER_ID = "toUserId";

    public static final String TO_STATION_ID = "toStationId";

    public static final String NUMBERS = "numbers";

    public static final String IP = "ip";

    public static final String CONTENT_ID = "content-id";
    public static final String GRAMMAR = "grammar";

    /**
     * Unlike most templates here, EVENT_EVENT_ID and FS_FS_IP do not start with a slash.
     */
    public static final String EVENT_EVENT_ID = "event/{eventId}";
    public static final String FARM_FARM_ID = "/{farmId}";
    public static final String FARM_BUILD_VERSION = "/buildVersion";
    public static final String FARM_VERSION = "/version";
    public static final String FARM_HEARTBEAT = "/heartbeat";
    public static final String FARM_GET = "/get";
    public static final String FARM_DB_FARM_ID = "/db/{farmId}";
    public static final String FARM_SAVE = "/save";

    public static final String FS_FS_IP = "freeswitch/{ip}";
    public static final String API_FARM_FS_MAINTENANCE = "/{farmId}/freeswitch/{ip}/FSMaintenance";
    public static final String API_FARM_FS_INSERVICE = "/{farmId}/freeswitch/{ip}/FSInservice";
    public static final String API_FARM_FS_STATUS = "/{farmId}/freeswitch/{ip}/FSStatus";

    public static final String POP_POP_ID = "/{popId}";

    public static final String DOMAIN_DOMAIN_ID = "/{domainId}";
    public static final String DOMAIN_GET = "/get";
    /**
     * Same string as DOMAIN_DOMAIN_ID, so the two are interchangeable.
     */
    public static final String API_DOMAIN_DOMAIN_ID = "/{domainId}";
    public static final String API_DOMAIN_CREATE_CONF = "/{domainId}/event/{eventId}/createConference";

    /**
     * The .+ regex lets a station id that contains dots bind in full. Spring MVC's suffix pattern
     * matching, where enabled, would otherwise treat text after the last dot in a final segment as
     * a file extension and drop it. Segments are still split on slashes first, so .+ never spans a
     * slash.
     */
    public static final String STATION_STATION_ID = "/{stationId:.+}";
    public static final String API_STATION_CONNECT = "/{stationId:.+}/event/{eventId}/connect";
    public static final String API_STATION_XFER = "/{stationId:.+}/event/{eventId}/xfer";
    /**
     * Binds four variables. For example, /st1/event/42/monitor/st2/type/2 gives stationId=st1,
     * eventId=42, toStationId=st2 and type=2. Only stationId carries the dot-preserving regex.
     */
    public static final String API_STATION_MONITOR = "/{stationId:.+}/event/{eventId}/monitor/{toStationId}/type/{type}";
    public static final String API_STATION_STOP_MONITOR = "/{stationId:.+}/event/{eventId}/stopMonitor/{toStationId}";

    public static final String NUMBER_NUMBER_ID = "/{numberId}";
    /**
     * All five feature templates lead with {featureName}. The two domain variants also bind
     * {domainUid}, which matches DOMAIN_UID, not DOMAIN_ID.
     */
    public static final String FEATURE_ENABLE_TOALL = "/{featureName}/enableToAll";
    public static final String FEATURE_DISABLE_TOALL = "/{featureName}/disableToAll";
    public static final String FEATURE_ENABLE_DOMAIN = "/{featureName}/domain/{domainUid}/enable";
    public static final String FEATURE_DISABLE_DOMAIN = "/{featureName}/domain/{domainUid}/disable";
    public static final String FEATURE_DELETE_ALL = "/{featureName}";

    public static final String PROVIDER_PROVIDER_ID = "/{providerId}";
    public static final String PROVIDERERRORCODES_SIPCODE = "/{sipCode}";
    public static final String CODEC_CODEC_ID = "/{codecId}";
    public static final String SOUND_ADD_NOTAVAILABLE = "/{soundId}/addNotAvailable";
    public static final String SOUND_SOUND_ID = "/{soundId}";

    /**
     * Every call template starts with {callid:.+}. For /abc.def/event/7/hangup, CALL_HANGUP binds
     * callid=abc.def and eventId=7 and keeps the dot.
     */
    public static final String CALL_ACCEPT = "/{callid:.+}/event/{eventId}/accept";
    public static final String CALL_ANSWER = "/{callid:.+}/event/{eventId}/answer";
    /**
     * Both call ids use .+. For example, /a.1/event/3/bridge/b.2 binds callid=a.1, eventId=3 and
     * toCallid=b.2.
     */
    public static final String CALL_BRIDGE = "/{callid:.+}/event/{eventId}/bridge/{toCallid:.+}";
    public static final String CALL_BREAK_BRIDGE = "/{callid:.+}/event/{eventId}/breakBridge/{toCallid:.+}";
    public static final String CALL_PLAY_TTS = "/{callid:.+}/event/{eventId}/playTTS";
    public static final String CALL_PLAY = "/{callid:.+}/event/{eventId}/play";
    public static final String CALL_PAUSE_PLAY = "/{callid:.+}/event/{eventId}/pausePlay";
    public static final String CALL_RESUME_PLAY = "/{callid:.+}/event/{eventId}/resumePlay";
    public static final String CALL_STOP_PLAY = "/{callid:.+}/event/{eventId}/stopPlay";
    public static final String CALL_RECORD = "/{callid:.+}/event/{eventId}/record";
    public static final String CALL_STOP_RECORD = "/{callid:.+}/event/{eventId}/stopRecord";
    /**
     * Identical string to CALL_PLAY_TTS, so the two resolve to the same path.
     */
    public static final String CALL_PLAYTTS = "/{callid:.+}/event/{eventId}/playTTS";
    public static final String CALL_STOP_PLAYTTS = "/{callid:.+}/event/{eventId}/stopPlayTTS";
    public static final String CALL_START_RECG = "/{callid:.+}/event/{eventId}/startRecg";
    public static final String CALL_PLAY_AND_RECG = "/{callid:.+}/event/{eventId}/playAndRecg";
    public static final String CALL_STOP_RECG = "/{callid:.+}/event/{eventId}/stopRecg";
    public static final String CALL_START_INPUT_TIMERS = "/{callid:.+}/event/{eventId}/startInputTimers";
    public static final String CALL_PLAYTONE = "/{callid:.+}/event/{eventId}/playTone";
    public static final String CALL_STOP_PLAYTONE = "/{callid:.+}/event/{eventId}/stopPlayTone";
    public static final String CALL_STARTMOH = "/{callid:.+}/event/{eventId}/startMoh";
    public static final String CALL_STOPMOH = "/{callid:.+}/event/{eventId}/stopMoh";
    public static final String CALL_HANGUP = "/{callid:.+}/event/{eventId}/hangup";
    public static final String CALL_PARK = "/{callid:.+}/event/{eventId}/park";
    public static final String CALL_CONNECT_TO_AI = "/{callid:.+}/event/{eventId}/connectToAI";
    public static final String CALL_HANGUP_AI = "/{callid:.+}/event/{eventId}/hangupAI";
    /**
     * CALL_SET_VARIABLES, CALL_PLAY_AND_HANGUP and CALL_GET have no event/{eventId} segment, so
     * they cannot supply an eventId.
     */
    public static final String CALL_SET_VARIABLES = "/{callid:.+}/setVariables";
    public static final String CALL_PLAY_AND_HANGUP = "/{callid:.+}/playAndHangup";
    public static final String CALL_UPDATE_VCC_URL = "/{callid:.+}/event/{eventId}/updateVccUrl";
    public static final String CALL_STOP_MEDIA = "/{callid:.+}/event/{eventId}/stopMedia";
    public static final String CALL_GET = "/{callid:.+}/get";
    public static final String CALL_START_DETECT_SILENCE = "/{callid:.+}/event/{eventId}/startDetectSilence";
    public static final String CALL_STOP_DETECT_SILENCE = "/{callid:.+}/event/{eventId}/stopDetectSilence";
    public static final String CALL_PLAY_LOGIN_TONES = "/{callid:.+}/event/{eventId}/playLoginTones";

    /**
     * The conference id has no regex, unlike the call and station ids. These templates do not
     * protect dots in confId the way the call templates protect callid.
     */
    public static final String CONF_ADD = "/{confId}/event/{eventId}/add";
    /**
     * Ends at the event id with no action segment. It is also the common prefix of every other
     * CONF_* template except CONF_GET.
     */
    public static final String CONF_DELETE = "/{confId}/event/{eventId}";
    /**
     * The call variable here is callId (CALL_ID), not the lowercase callid used by the CALL_*
     * templates.
     */
    public static final String CONF_KICK = "/{confId}/event/{eventId}/kick/{callId:.+}";
    public static final String CONF_STARTMOH = "/{confId}/event/{eventId}/startMoh";
    public static final String CONF_STOPMOH = "/{confId}/event/{eventId}/stopMoh";
    public static final String CONF_PLAYTTS = "/{confId}/event/{eventId}/playTTS";
    public static final String CONF_STOPPLAYTTS = "/{confId}/event/{eventId}/stopPlayTTS";
    public static final String CONF_START_RECG = "/{confId}/event/{eventId}/startRecg";
    public static final String CONF_PLAY_AND_RECG = "/{confId}/event/{eventId}/playAndRecg";
    public static final String CONF_STOP_RECG = "/{confId}/event/{eventId}/stopRecg";
    public static final String CONF_START_INPUT_TIMERS = "/{confId}/event/{eventId}/startInputTimers";
    public static final String CONF_PLAYTONE = "/{confId}/event/{eventId}/playTone";
    public static final String CONF_STOP_PLAYTONE = "/{confId}/event/{eventId}/stopPlayTone";
    public static final String CONF_PLAY = "/{confId}/event/{eventId}/play";
    public static final String CONF_PAUSEPLAY = "/{confId}/event/{eventId}/pausePlay";
    public static final String CONF_RESUMEPLAY = "/{confId}/event/{eventId}/resumePlay";
    public static final String CONF_STOPPLAY = "/{confId}/event/{eventId}/stopPlay";
    public static final String CONF_RECORD = "/{confId}/event/{eventId}/record";
    public static final String CONF_STOPRECORD = "/{confId}/event/{eventId}/stopRecord";
    public static final String CONF_PAUSERECORD = "/{confId}/event/{eventId}/pauseRecord";
    public static final String CONF_RESUMERECORD = "/{confId}/event/{eventId}/resumeRecord";
    public static final String CONF_UPDATE_VCC_URL = "/{confId}/event/{eventId}/updateVccUrl";
    /**
     * Like CALL_GET, it has no event segment.
     */
    public static final String CONF_GET = "/{confId}/get";

    public static final String USER_USER_ID = "/{userId}";
    /**
     * USER_GET, DOMAIN_GET and FARM_GET are all "/get". API_USER_USER_ID equals USER_USER_ID.
     */
    public static final String USER_GET = "/get";
    public static final String API_USER_USER_ID = "/{userId}";
    public static final String API_USER_PARK = "/{userId}/event/{eventId}/park";
    public static final String API_USER_DIAL = "/{userId}/event/{eventId}/dial";

    /**
     * The only template keyed by vccContact. The variable name matches VCC_CONTACT.
     */
    public static final String API_CANCEL_UNANSWERED = "/{vccContact}/cancelUnanswered";

    public static final RequestMethod POST_MODE = RequestMethod.POST;
    public static final RequestMethod PUT_MODE = RequestMethod.PUT;
    public static final RequestMethod DELETE_MODE = RequestMethod.DELETE;
    public static final RequestMethod GET_MODE = RequestMethod.GET;

    /**
     * Numeric codes that sit beside the lowercase names GATEWAY, PSTN and SOFTPHONE below. The
     * pairing exists only in the naming; nothing in this class converts between a code and a name.
     */
    public static final int GATEWAY_VAL = 1;
    public static final int PSTN_VAL = 2;
    public static final int SOFTPHONE_VAL = 3;

    public static final String GATEWAY = "gateway";
    public static final String SOFTPHONE = "softphone";
    public static final String PSTN = "pstn";

    public static final int UC = 1;

    /**
     * Three distinct levels, 1 to 3, with no zero value. A value outside that range matches none
     * of them.
     */
    public static final int SILENT = 1;
    public static final int WHISPER = 2;
    public static final int BARGEIN = 3;

    /**
     * Built entirely from constant pieces, so the result is still a compile-time constant. It
     * evaluates to
     * /{eventId}/user/{userId}/call/{callId:.+}/conference/{confId}/{api}/name/{name}/status/{status}.
     * A path like /9/user/u1/call/c.2/conference/k3/park/name/n/status/ok binds eventId=9,
     * userId=u1, callId=c.2, confId=k3, api=park, name=n and status=ok.
     */
    public static final String EVENT_HEADER = "/{" + EVENT_ID + "}"
                                              + "/user"
                                              + "/{" + USER_ID + "}"
                                              + "/call"
                                              + "/{" + CALL_ID + ":.+}"
                                              + "/conference"
                                              + "/{" + CONF_ID + "}"
                                              + "/{" + API + "}"
                                              + "/name"
                                              + "/{" + NAME + "}"
                                              + "/status"
                                              + "/{" + STATUS + "}";

    /**
     * Uppercase event names. String.equals is case-sensitive, so they only match names written
     * exactly this way.
     */
    public static final String EVENT_CHANNEL_CREATE = "CHANNEL_CREATE";
    public static final String EVENT_CHANNEL_HANGUP = "CHANNEL_HANGUP";
    public static final String EVENT_CHANNEL_ANSWER = "CHANNEL_ANSWER";
    public static final String EVENT_CHANNEL_UNBRIDGE = "CHANNEL_UNBRIDGE";
    public static final String EVENT_INIT = "INIT";

    /**
     * The variants ending in 1 are separate paths from their unsuffixed twins, not aliases of
     * them.
     */
    public static final String API_STATE_REGISTRATION_MODIFY = "/modify_registration";
    public static final String API_STATE_DIALOG_EARLY_ADD = "/add_sip_early_dialog";
    public static final String API_STATE_DIALOG_ADD = "/add_sip_dialog";
    public static final String API_STATE_DIALOG_UPDATE = "/update_sip_dialog";
    public static final String API_STATE_DIALOG_UPDATE1 = "/update_sip_dialog1";
    public static final String API_STATE_DIALOG_DELETE = "/delete_sip_dialog";
    public static final String API_STATE_CONF_UPDATE = "/update_conference";
    public static final String API_STATE_CONF_UPDATE1 = "/update_conference1";
    public static final String API_STATE_CONF_MEMBER_ADD = "/add_conference_member";
    public static final String API_STATE_CONF_MEMBER_DELETE = "/delete_conference_member";
    /**
     * A fixed path with no variables, unlike API_FARM_FS_MAINTENANCE, which takes farmId and ip.
     */
    public static final String API_FS_MAINTENANCE = "/freeswitch/start_maintenance";

    /**
     * Every feature name here except JB_ON_BRIDGE_FOR_STATION has a companion ending in _TOALL.
     */
    public static final String INVITE_WITH_REPLACES_FEATURE = "INVITE_WITH_REPLACES";
    public static final String INVITE_WITH_REPLACES_FEATURE_TOALL = "INVITE_WITH_REPLACES_TOALL";
    public static final String PROXY_FOR_AGENT_CONNECT_FEATURE = "PROXY_FOR_AGENT_CONNECT";
    public static final String PROXY_FOR_AGENT_CONNECT_FEATURE_TOALL = "PROXY_FOR_AGENT_CONNECT_TOALL";
    public static final String MULTIPLE_SBC_FOR_OUTBOUND_FEATURE = "MULTIPLE_SBC_FOR_OUTBOUND";
    public static final String MULTIPLE_SBC_FOR_OUTBOUND_FEATURE_TOALL = "MULTIPLE_SBC_FOR_OUTBOUND_TOALL";
    public static final String NO_COMFORTNOISE_ON_CONFERENCE_FEATURE = "NO_COMFORTNOISE_ON_CONFERENCE";
    public static final String NO_COMFORTNOISE_ON_CONFERENCE_FEATURE_TOALL = "NO_COMFORTNOISE_ON_CONFERENCE_TOALL";
    public static final String JB_ON_BRIDGE_FOR_STATION_FEATURE = "JB_ON_BRIDGE_FOR_STATION";
}
