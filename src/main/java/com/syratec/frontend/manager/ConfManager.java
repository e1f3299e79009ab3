/*
 * Loads the frontend's settings once from a properties file in the servlet container's base
 * directory and keeps them in one lazily built, process-wide object. instance() creates that
 * object and runs init(). init() reads the file and passes each raw value through a typed reader
 * (getIntProp, getStrProp or one of the boolean readers) into the matching setter. The readers
 * turn a missing or unparsable value into 0, null or false. Some setters treat that as "keep the
 * default" or clamp it into a range; others store it as given. Callers then read the settings
 * through the getters.
 */
package com.syratec.frontend.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfManager {
	/**
	 * Volatile, so a thread that sees a non-null reference also sees every field init() wrote
	 * before instance() assigned it.
	 */
	private static volatile ConfManager confManager = null;
	private static final Logger logger = LoggerFactory.getLogger(ConfManager.class);
	private String gwSBCZone = "0.0.0.0";
	private String g729SBCZone = "0.0.0.0";
	private String ucSBCZone = "0.0.0.0";
	/**
	 * A default here survives loading only if its setter ignores 0 or null. The maximum retry,
	 * retry timeout, pre-answer, sync, record-extra, post-answer, HTTP timeout, HTTP retry and
	 * database retry setters have no such guard, so a missing key stores 0 for them.
	 */
	private int fsRPCPort = 80;
	private int fsMaxRetry = 5;
	private int fsRetryTimeout = 20;
	private int fsPreAnswerDelay = 250;
	private int fsSyncDelay = 20;
	private int fsRecordExtraSecs = 1;
	private int fsPostAnswerDelay = 0;
	private int fsPostBridgeDelay = 20;
	private int fsRecordSilenceThreshold = 100;
	private int httpConnectionTimeout = 3000;
	private int httpReadTimeout = 60000;
	private int httpMaxRetry = 3;
	private int dbMaxRetry = 3;
	private int connectApiRetryDelay = 80;
	private boolean jitterBufferOnBridge = false;
	private int dataCenterType = 1;
	private String region = "SCL";
	private int curlConnTimeout = 2;
	private String webrtcGw = "10.27.29.12";
	private String nasLocal = "";
	private String nasRemote = "/remote_storage";
	private int httpConnectionInactivityTimeout = 2000;
	private boolean dialRetry = false;
	private String eslPassword = "five9callcenter";
	
	/**
	 * Keys looked up in frontend.properties. Most setters also print them in their log lines.
	 */
	private static String fsMaxRetryProp = "frontend.freeswitch.maxRetry";
	private static String gwSBCZoneProp = "frontend.freeswitch.gwSBCZone";
	private static String ucSBCZoneProp = "frontend.freeswitch.ucSBCZone";
	private static String g729SBCZoneProp = "frontend.freeswitch.g729SBCZone";
	private static String jitterBufferOnBridgeProp = "frontend.freeswitch.jitterBufferOnBridge";
	private static String fsRetryTimeoutProp = "frontend.freeswitch.retryTimeout";
	private static String fsRPCPortProp = "frontend.freeswitch.connection.port";
	private static String fsPreAnswerDelayProp = "frontend.freeswitch.preAnswerDelay";
	private static String fsSyncDelayProp = "frontend.freeswitch.syncDelay";
	private static String fsRecordExtraSecsProp = "frontend.freeswitch.recordExtraSecs";
	private static String fsPostAnswerDelayProp = "frontend.freeswitch.postAnswerDelay";
	private static String fsPostBridgeDelayProp = "frontend.freeswitch.postBridgeDelay";
	private static String fsRecordSilenceThresholdProp = "frontend.freeswitch.silenceThreshold";
	private static String httpConnectionTimeoutProp = "frontend.HTTP.connectionTimeout";
	private static String httpReadTimeoutProp = "frontend.HTTP.readTimeout";
	private static String httpMaxRetryProp = "frontend.HTTP.maxRetry";
	private static String dbMaxRetryProp = "frontend.database.maxRetry";
	private static String connectApiRetryDelayProp = "frontend.connect.retryTimeout";
	
	private static String dataCenterTypeProp = "frontend.farm.dataCenterType";
	private static String regionProp = "frontend.farm.region";
	private static String webrtcGwProp = "frontend.farm.webrtcGw";
	
	private static String curlConnTimeoutProp = "frontend.freeswitch.curlConnTimeout";
	
	private static String nasLocalProp = "frontend.nas.localPrefix";
	private static String nasRemoteProp = "frontend.nas.remotePrefix";
	private static String httpConnectionInactivityTimeoutProp = "frontend.HTTP.ConnectionInactivityTimeOut";
	private static String dialRetryProp = "frontend.dial.reTry";
	private static String eslPasswordProp = "frontend.freeswitch.eslPassword";
	
	//prevent construction 
	private ConfManager(){}
	
	public void init(){
		try{
			logger.info("Initialze frontend conf manager ");
			// catalina.base is the servlet container's base directory. If that property is unset,
			// the parent is null and File resolves "conf" against the working directory.
			File configDir = new File(System.getProperty("catalina.base"), "conf");
			File configFile = new File(configDir, "frontend.properties");
			Properties props = new Properties();
			// Try-with-resources closes the stream even when load throws.
			try (InputStream stream = new FileInputStream(configFile)) {
	    		props.load(stream);
			}
	    	
	    	logger.info("Loading frontend system configuration ");
	    	
	    	// The two-argument boolean reader uses Boolean.valueOf, so an absent key or any text
	    	// other than "true" (in any case) turns the setting off.
	    	setFreeswitchJitterBufferOnBridge(getBooleanProp(props,jitterBufferOnBridgeProp));
	    	setGWSBCZone(getStrProp(props,gwSBCZoneProp));
	    	setG729SBCZone(getStrProp(props,g729SBCZoneProp));
	    	setUCSBCZone(getStrProp(props,ucSBCZoneProp));
	    	setFreeswitchMaxRetry(getIntProp(props,fsMaxRetryProp));
	    	setFreeswitchRetryTimeout(getIntProp(props,fsRetryTimeoutProp));
	    	setFreeSWITCHConnectionPort(getIntProp(props,fsRPCPortProp));
	    	setPreAnswerDelay(getIntProp(props,fsPreAnswerDelayProp));
	    	setSyncDelay(getIntProp(props,fsSyncDelayProp));
	    	setRecordExtraSecs(getIntProp(props,fsRecordExtraSecsProp));
	    	setPostAnswerDelay(getIntProp(props,fsPostAnswerDelayProp));
	    	setPostBridgeDelay(getIntProp(props,fsPostBridgeDelayProp));	
	    	setFsRecordSilenceThreshold(getIntProp(props,fsRecordSilenceThresholdProp));
	    	
	    	setHTTPConnectionTimeout(getIntProp(props,httpConnectionTimeoutProp));
	    	setHTTPReadTimeout(getIntProp(props,httpReadTimeoutProp));
	    	setHTTPMaxRetry(getIntProp(props,httpMaxRetryProp));
	    	
	    	setDBMaxRetry(getIntProp(props,dbMaxRetryProp));
	    	setConnectApiRetryDelay(getIntProp(props,connectApiRetryDelayProp));
	    	
	    	setDataCenterType(getIntProp(props,dataCenterTypeProp));
	    	setRegion(getStrProp(props,regionProp));
	    	
	    	setCurlConnTimeout(getIntProp(props,curlConnTimeoutProp));
	    	setWebrtcGw(getStrProp(props,webrtcGwProp));
	    	setNasLocalPrefix(getStrProp(props,nasLocalProp));
	    	setNasRemotePrefix(getStrProp(props,nasRemoteProp));
	    	
	    	
	    	setHttpConnectionInactivityTimeout(getIntProp(props,httpConnectionInactivityTimeoutProp));
	    	// Uses the three-argument reader with the current field as fallback. Only "true" or
	    	// "false" in any case change it; "yes" or an absent key leave it false.
	    	setDialRetry(getBooleanProp(props,dialRetryProp,dialRetry));
	    	setEslPassword(getStrProp(props,eslPasswordProp));
	    	logger.info("Frontend Configuration successfully loaded ");
			
		}catch(Exception e){
			logger.warn("Could not load configuration ");
			e.printStackTrace();
		}
	}

    /**
     * The second null check inside the lock stops two racing first callers from each building and
     * loading an instance. The instance is published only after init(), so no caller sees it half
     * loaded.
     */
    public static ConfManager instance()
    {
      if (confManager == null) {
        synchronized (ConfManager.class)
        {
          if (confManager == null)
          {
            ConfManager manager = new ConfManager();
            manager.init();
            confManager = manager;
            logger.info("Conf Manager initialized ");
          }
        }
      }
      return confManager;
    }
    
    public void setConnectApiRetryDelay(int connectApiRetryDelay){
    	// Zero means the key was missing or not a whole number, so the delay falls back to 80. A
    	// negative value is stored as is.
    	if(connectApiRetryDelay == 0){
    		logger.warn("The connect api retry delay is empty adjusting it to 80");
    		logger.info("Setting ["+connectApiRetryDelayProp+"=80] ");
    		this.connectApiRetryDelay = 80;
    		return;
    	}
    	logger.info("Setting ["+connectApiRetryDelayProp+"="+connectApiRetryDelay+"] ");
    	this.connectApiRetryDelay = connectApiRetryDelay;
    }
    
    public int getConnectApiRetryDelay(){
    	return connectApiRetryDelay;
    }
    
    public void setGWSBCZone(String gwSBCZone){
    	
    	// Null means the key is absent; getStrProp returns any present value, even an empty one,
    	// unchanged.
    	if(gwSBCZone == null){
    		logger.warn("The freeswitch connection type is empty adjusting it to 0.0.0.0 ");
    		logger.info("Setting ["+gwSBCZoneProp+"=0.0.0.0] ");
    		this.gwSBCZone = "0.0.0.0";
    		return;
    	}
    	
    	logger.info("Setting ["+gwSBCZoneProp+"="+gwSBCZone+"] ");
    	this.gwSBCZone = gwSBCZone;
    }
    
    public String getGWSBCZone(){
    	return gwSBCZone;
    }
    
    public void setUCSBCZone(String ucSBCZone){
    	
    	if(ucSBCZone == null){
    		logger.warn("The UC SBC is empty adjusting it to 0.0.0.0 ");
    		logger.info("Setting ["+ucSBCZoneProp+"=0.0.0.0] ");
    		this.ucSBCZone = "0.0.0.0";
    		return;
    	}
    	
    	logger.info("Setting [gwSBCZone="+ucSBCZone+"] ");
    	this.ucSBCZone = ucSBCZone;
    }
    
    public String getUCSBCZone(){
    	return ucSBCZone;
    }

    public void setG729SBCZone(String g729SBCZone){
    	
    	if(g729SBCZone == null){
    		logger.warn("The G729 SBC Zone is empty adjusting it to 0.0.0.0 ");
    		logger.info("Setting ["+g729SBCZoneProp+"=0.0.0.0] ");
    		this.g729SBCZone = "0.0.0.0";
    		return;
    	}
    	
    	logger.info("Setting ["+g729SBCZoneProp+"="+g729SBCZone+"] ");
    	this.g729SBCZone = g729SBCZone;
    }
    
    public String getG729SBCZone(){
    	return g729SBCZone;
    }
    
    public void setFreeswitchJitterBufferOnBridge(boolean jitterBufferOnBridge){
    	logger.info("Setting ["+jitterBufferOnBridgeProp+"="+jitterBufferOnBridge+"] ");
    	this.jitterBufferOnBridge = jitterBufferOnBridge;
    }
    
    public boolean getFreeswitchJitterBufferOnBridge(){
    	return jitterBufferOnBridge;
    }
    
    /**
     * No guard here, so a missing or non-numeric key stores 0 instead of the default 5.
     */
    public void setFreeswitchMaxRetry(int fsMaxRetry){
    	logger.info("Setting ["+fsMaxRetryProp+"="+fsMaxRetry+"] ");
    	this.fsMaxRetry = fsMaxRetry;
    }
    
    public int getFreeswitchMaxRetry(){
    	return fsMaxRetry;
    }
    
    public void setFreeswitchRetryTimeout(int fsRetryTimeout){
    	logger.info("Setting ["+fsRetryTimeoutProp+"="+fsRetryTimeout+"] ");
    	this.fsRetryTimeout = fsRetryTimeout;
    }
    
    public int getFreeswitchRetryTimeout(){
    	return fsRetryTimeout;
    }
   

    /**
     * A missing or non-numeric key arrives as 0 and keeps the current port, 80 by default.
     */
    public void setFreeSWITCHConnectionPort(int fsRPCPort){
    	if(fsRPCPort == 0){
    		logger.warn("The freeswitch connection port is empty keeping it at "+this.fsRPCPort);
    		return;
    	}
    	logger.info("Setting ["+fsRPCPortProp+"="+fsRPCPort+"] ");
    	this.fsRPCPort = fsRPCPort;
    }
    
    public int getFreeSWITCHConnectionPort(){
    	return fsRPCPort;
    }
    

    /**
     * Stored without a check, so a missing key gives 0 instead of 250. The getter widens the int
     * to long.
     */
    public void setPreAnswerDelay(int preAnswerDelay){
    	logger.info("Setting ["+fsPreAnswerDelayProp+"="+preAnswerDelay+"] ");
    	this.fsPreAnswerDelay = preAnswerDelay;
    }
    
    public long getPreAnswerDelay(){
    	return this.fsPreAnswerDelay;
    }
    

    public void setSyncDelay(int syncDelay){
    	logger.info("Setting ["+fsSyncDelayProp+"="+syncDelay+"] ");
    	this.fsSyncDelay = syncDelay;
    }
    
    public long getSyncDelay(){
    	return this.fsSyncDelay;
    }
    
    public void setRecordExtraSecs(int fsRecordExtraSecs)
    {
      logger.info("Setting [" + fsRecordExtraSecsProp+"=" + fsRecordExtraSecs + "] ");
      this.fsRecordExtraSecs = fsRecordExtraSecs;
    }
    
    public int getRecordExtraSecs()
    {
      return this.fsRecordExtraSecs;
    }
    
    public void setPostAnswerDelay(int postAnswerDelay){
    	logger.info("Setting ["+fsPostAnswerDelayProp+"="+postAnswerDelay+"] ");
    	this.fsPostAnswerDelay = postAnswerDelay;
    }
    
    public long getPostAnswerDelay(){
    	return this.fsPostAnswerDelay; 
    }
    
    public void setPostBridgeDelay(int postBridgeDelay){
    	// Clamps into 20 to 200. For example, a missing key arrives as 0 and becomes 20, 500
    	// becomes 200, and 75 stays 75.
    	if(postBridgeDelay < 20){
    		logger.warn("The post bridge delay is smaller than 20 adjusting it to 20 ");
    		postBridgeDelay = 20;
    	}
    	
    	if(postBridgeDelay > 200){
    		logger.warn("The post bridge delay is larger than 200 adjusting it to 200 ");
    		postBridgeDelay = 200;
    	}
    	
    	logger.info("Setting ["+fsPostBridgeDelayProp+"="+postBridgeDelay+"] ");
    	this.fsPostBridgeDelay = postBridgeDelay;
    }
    
    public long getPostBridgeDelay(){
    	return this.fsPostBridgeDelay; 
    }
    
    public void setFsRecordSilenceThreshold(int recordSilenceThreshold)
    {
      // Only a positive value replaces the current one. A missing key (0) or -5 keeps 100.
      if (recordSilenceThreshold > 0)
      {
        logger.warn("Setting [" + fsRecordSilenceThresholdProp + "=" + recordSilenceThreshold + "] ");
        this.fsRecordSilenceThreshold = recordSilenceThreshold;
      }
      else
      {
        logger.warn("Value of " + fsRecordSilenceThresholdProp + " could not be less than zero!");
      }
    }
    
    public int getFsRecordSilenceThreshold()
    {
      return this.fsRecordSilenceThreshold;
    }
    
    /**
     * Stored without a check, so a missing or non-numeric key leaves 0.
     */
    public void setHTTPConnectionTimeout(int timeout){
    	logger.info("Setting ["+httpConnectionTimeoutProp+"="+timeout+"] ");
    	this.httpConnectionTimeout = timeout;
    }
    
    public int getHTTPConnectionTimeout(){
    	return this.httpConnectionTimeout;
    }
    
    public void setHTTPReadTimeout(int timeout){
    	logger.info("Setting ["+httpReadTimeoutProp+"="+timeout+"] ");
    	this.httpReadTimeout = timeout;
    }
    
    public int getHTTPReadTimeout(){
    	return this.httpReadTimeout;
    }
    

    public void setHTTPMaxRetry(int retry){
    	logger.info("Setting ["+httpMaxRetryProp+"="+retry+"] ");
    	this.httpMaxRetry = retry;
    }
    
    public int getHTTPMaxRetry(){
    	return this.httpMaxRetry;
    }
    
    

    /**
     * Unchecked like the HTTP settings, so a missing key gives 0.
     */
    public void setDBMaxRetry(int retry){
    	logger.info("Setting ["+dbMaxRetryProp+"="+retry+"] ");
    	this.dbMaxRetry = retry;
    }
    
    public int getDBMaxRetry(){
    	return this.dbMaxRetry;
    }
    
    public int getDataCenterType(){
    	// Logs on every call, not only at load time.
    	logger.info("dataCenterType="+dataCenterType);
    	return this.dataCenterType;
    }
    
    public void setDataCenterType(int type){
    	// Accepts only 0 or 1; other values keep the current type. A missing key arrives as 0,
    	// passes this check and replaces the default 1.
    	if(type >= 0 && type <=1){
    		logger.info("Setting ["+dataCenterType+"="+type+"] ");
    		this.dataCenterType = type;
    	}
    }
    
    public void setRegion(String region){
    	
    	// A missing key restores "SCL". An empty string from the file is stored as given.
    	if(region == null){
    		logger.warn("The region is empty adjusting it to SCL ");
    		this.region = "SCL";
    		return;
    	}
    	
    	logger.info("Setting ["+regionProp+"="+region+"] ");
    	this.region = region;
    }
    
    public String getRegion(){
    	return region;
    }
    
    public int getCurlConnTimeout(){
    	return this.curlConnTimeout;
    }
    
    public void setCurlConnTimeout(int timeout){
	    // Only a positive value is taken. A missing key (0) or a negative number keeps the default
	    // of 2.
	    if(timeout > 0){
    		logger.info("Setting [curlConnTimeout ="+timeout+"] ");
    		this.curlConnTimeout = timeout;
    	}else{
    		logger.info("Using default [curlConnTimeout ="+this.curlConnTimeout+"] ");
    	}
    }
    
    public String getWebrtcGw(){
    	return this.webrtcGw;
    }
    
    public void setWebrtcGw(String gw){
	    // A null value means the key is absent, and the built-in gateway address stays.
	    if(gw != null){
	    	logger.info("Setting [webrtcGw ="+gw+"] ");
	    	this.webrtcGw = gw;
	    }else{
	    	logger.info("Using default [webrtcGw ="+this.webrtcGw+"] ");
	    }
    }
    
    public String getNasLocalPrefix(){
    	return this.nasLocal;
    }
    public void setNasLocalPrefix(String nasLocal){
	    // An absent key keeps the empty default prefix; a present value, even empty, replaces it.
	    if(nasLocal != null){
	    	logger.info("Setting [nasLocal ="+nasLocal+"] ");
	    	this.nasLocal = nasLocal;
	    }
	    else{
	    	logger.info("Using default [nasLocal ="+nasLocal+"] ");
	    }
    }
    
    public String getNasRemotePrefix(){
    	return this.nasRemote;
    }
    
    public void setNasRemotePrefix(String nasRemote){
	    // An absent key keeps "/remote_storage".
	    if(nasRemote != null){
	    	logger.info("Setting [nasRemote ="+nasRemote+"] ");
	    	this.nasRemote = nasRemote;
	    	
	    }
    	else{
	    	logger.info("Using default [nasRemote ="+nasRemote+"] ");
	    }
    }
    
    public int getHttpConnectionInactivityTimeout(){
    	return this.httpConnectionInactivityTimeout;
    }
    
    public void setHttpConnectionInactivityTimeout( int timeToLive){
    	// Only a positive value replaces the 2000 default. Zero and negatives are ignored without
    	// logging.
    	if(timeToLive>0){
    		logger.info("Setting [frontend.HTTP.ConnectionInactivityTimeOut ="+timeToLive+"] ");
    		this.httpConnectionInactivityTimeout = timeToLive;
    	}
    	
    }
    
    public boolean isDialRetry(){
    	return this.dialRetry;
    }
    
    public void setDialRetry(boolean dialRetry){
    	logger.info("Setting [frontend.dial.retryRequest ="+dialRetry+"] ");
    	this.dialRetry = dialRetry;
    }
    
    public void setEslPassword(String eslPassword){
    	// A missing key keeps the built-in password. Unlike the other setters, this one does not
    	// log the value it stores.
    	if(eslPassword == null){
    		logger.warn("The event socket password is empty keeping the default ");
    		return;
    	}
    	this.eslPassword = eslPassword;
    }
    
    public String getEslPassword(){
    	return eslPassword;
    }
    
    /**
     * Returns 0 when the property is missing, not a number or 0.
     */
    public int getIntProp(Properties props, String prop){
    	
    	// Both guards return 0, the same value the setters read as "missing".
    	if(props == null || prop == null){
    		logger.warn("The properties int file is empty or prop string is empty ");
    		return 0;
    	}
    	
    	// Values loaded by Properties.load are Strings, so toInt parses them through toString. For
    	// example, "250" becomes 250 and "25x" becomes 0.
    	int number = toInt(props.get(prop));
    	
    	// An explicit 0 in the file cannot be told apart from a missing or bad value.
    	if(number == 0){
    		logger.warn("The prop ["+prop+"] is 0 or invalid ");
    		return 0;
    	}
    	
    	return number;
    }
    
    

    /**
     * Returns the raw property text unchanged, or null when the key or inputs are missing. Callers
     * treat null as "keep the default".
     */
    public String getStrProp(Properties props, String prop){
    	
    	if(props == null || prop == null){
    		logger.warn("The properties str file is empty or prop string is empty ");
    		return null;
    	}
    	
    	// No trimming or emptiness check, so "key=" yields an empty string, not null.
    	String str = toStr(props.get(prop));
    	
    	if(str == null){
    		logger.warn("The str prop ["+prop+"] is invalid ");
    		return null;
    	}
    	
    	return str;
    }
    
    /**
     * Reads a flag strictly: missing inputs, a missing key and any text but "true" all give false.
     */
    public boolean getBooleanProp(Properties props, String prop){
    	
    	if(props == null || prop == null){
    		logger.warn("The properties boolean file is empty or prop string is empty ");
    		return false;
    	}
    	
    	String str = toStr(props.get(prop));
    	
    	if(str == null){
    		logger.warn("The str prop ["+prop+"] is invalid ");
    		return false;
    	}
    	
    	return Boolean.valueOf(str);
    }
    
    
    /**
     * Converts any object by its toString form and gives 0 for null or text that is not a whole
     * int, so callers see one failure value.
     */
    public int toInt(Object number){
    	
    	if(number == null){
    		logger.warn("Cannot convert the number to integer because it null ");
    		return 0;
    	}
    	
    	String str = number.toString();
    	
    	if(!isInteger(str)){
    		logger.warn("cannot convert the number because ["+str+"] is not a number ");
    		return 0;
    	}
    	
    	// isInteger has already parsed the same string, so this cannot throw; the Integer is
    	// unboxed on return.
    	return Integer.valueOf(str);
    }
    
    /**
     * Unlike the public two-argument reader, unrecognized text falls back to the given default
     * instead of false. It also expects a non-null props, which init() guarantees once the file
     * has loaded.
     */
    private static boolean getBooleanProp(Properties props, String prop, boolean defaultValue) {
        String value = props.getProperty(prop);
        if (value == null) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        else if (value.equalsIgnoreCase("false")) {
            return false;
        }
        else {
            return defaultValue;
        }
    }
    
    /**
     * Returns null only for null input, so the string readers use null alone to mean "absent".
     */
    public String toStr(Object str){

    	if(str == null){
    		logger.warn("Empty string return string ");
    		return null;
    	}
    	
    	return str.toString();
    }
    
  /**
   * Accepts what Integer.parseInt accepts, including a leading sign. For example, "-3" is true,
   * while "2147483648" (past int range) and " 5" are false.
   */
  public boolean isInteger( String input )
  {
    try
    {
      Integer.parseInt( input );
      return true;
    }
    catch( NumberFormatException e ){return false;}
  }
	
}
