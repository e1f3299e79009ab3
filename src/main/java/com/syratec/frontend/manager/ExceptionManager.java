/*
 * Holds the frontend's numeric error codes and raises them as NVoipRuntimeException after logging
 * a warning. Codes are grouped into blocks. Generic errors start at 1000000. Each area then gets a
 * block of 100000, from 2000000 (farm) up to 2800000 (util), and each specific code is an offset
 * from its block base. Callers get the shared instance through instance() and call thrw with a
 * code and a message. The instance keeps no state of its own, so every call is independent of the
 * others.
 */
package com.syratec.frontend.manager;

import com.syratec.frontend.db.exception.NVoipRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionManager {
	/**
	 * Shared by both thrw overloads, so each raised error is logged at warn level before it is
	 * thrown and the log keeps the code even if a caller catches the exception.
	 */
	private static final Logger 				logger = LoggerFactory.getLogger(ExceptionManager.class);
	/**
	 * Created lazily on first use; volatile so the double-checked locking in instance() never
	 * hands another thread a partially constructed object.
	 */
	private static volatile ExceptionManager 	exceptionManager = null;
	
	/**
	 * Every code below is a compile-time constant that Java inlines into calling classes, so
	 * changing a value or this base needs those callers recompiled too.
	 */
	public static final long NVOIP_BASE = 0;

	/**
	 * The literal 000000 is an octal zero, so this code equals NVOIP_BASE, which is 0.
	 */
	public static final long NVOIP_NO_ERROR					= NVOIP_BASE + 000000;
	/**
	 * Generic codes run from 1000000 to 1000005, below the first area block at 2000000.
	 */
	public static final long NVOIP_ERROR					= NVOIP_BASE + 1000000;
	public static final long NVOIP_DB_ERROR				 	= NVOIP_BASE + 1000001;
	public static final long NVOIP_NOT_FOUND						= NVOIP_BASE + 1000002;
	public static final long NVOIP_TOO_BIG					= NVOIP_BASE + 1000003;
	public static final long NVOIP_ALREADY_EXISTS			= NVOIP_BASE + 1000004;
	public static final long NVOIP_NOT_FOUND_IN_DB			= NVOIP_BASE + 1000005;
	
	/**
	 * Farm codes are NVOIP_FARM plus offsets 1 to 28; for example NVOIP_FARM_VCC_URL_INVALID is
	 * 2000000 + 17 = 2000017. Offsets must stay below 100000 or they would run into the domain
	 * block at 2100000.
	 */
	public static final long NVOIP_FARM						= NVOIP_BASE + 2000000;
	public static final long NVOIP_FARM_CORE_IP_NOT_FOUND					= NVOIP_FARM + 1;
	public static final long NVOIP_FARM_CORE_IP_INVALID					= NVOIP_FARM + 2;
	public static final long NVOIP_FARM_SIP_DOMAIN_NOT_FOUND				= NVOIP_FARM + 3;				
	public static final long NVOIP_FARM_OUTBOUND_PROXY_NOT_FOUND			= NVOIP_FARM + 4;		
	public static final long NVOIP_FARM_OUTBOUND_PROXY_INVALID				= NVOIP_FARM + 5;		
	public static final long NVOIP_FARM_OUTBOUND_NUMBER_DOMAIN_NOT_FOUND	= NVOIP_FARM + 6;			
	public static final long NVOIP_FARM_OUTBOUND_NUMBER_DOMAIN_INVALID		= NVOIP_FARM + 7;				
	public static final long NVOIP_FARM_DATA_CENTER_NOT_FOUND				= NVOIP_FARM + 8;			
	public static final long NVOIP_FARM_DATA_CENTER_INVALID					= NVOIP_FARM + 9;		
	public static final long NVOIP_FARM_EVENT_SOCKET_PORT_NOT_FOUND 		= NVOIP_FARM + 10;					
	public static final long NVOIP_FARM_EVENT_SOCKET_PASSWORD_NOT_FOUND		= NVOIP_FARM + 11;						
	public static final long NVOIP_FARM_EXTENSION_LENGTH_NOT_FOUND			= NVOIP_FARM + 12;					
	public static final long NVOIP_FARM_EXTENSION_ECHO_TEST_NOT_FOUND		= NVOIP_FARM + 13;						
	public static final long NVOIP_FARM_EXTENSION_QUEUE_NOT_FOUND			= NVOIP_FARM + 14;					
	public static final long NVOIP_FARM_FRONTEND_URL_NOT_FOUND				= NVOIP_FARM + 15;				
	public static final long NVOIP_FARM_VCC_URL_NOT_FOUND					= NVOIP_FARM + 16;				
	public static final long NVOIP_FARM_VCC_URL_INVALID					= NVOIP_FARM + 17;					
	public static final long NVOIP_FARM_EXTENSION_MRCP_NOT_FOUND			= NVOIP_FARM + 18;					
	public static final long NVOIP_FARM_EXTENSION_MRCP_RESPONSE_NOT_FOUND	= NVOIP_FARM + 19;
	public static final long NVOIP_FARM_FARM_UID_NOT_FOUND  			= NVOIP_FARM + 20;	
	public static final long NVOIP_FARM_FARM_UID_LARGER_THAN_51_CHARACTERS  			= NVOIP_FARM + 21;	
	public static final long NVOIP_FARM_SIP_DOMAIN_LARGER_THAN_51_CHARACTERS  			= NVOIP_FARM + 22;	
	public static final long NVOIP_FARM_DATA_CENTER_LARGER_THAN_51_CHARACTERS  			= NVOIP_FARM + 23;	
	public static final long NVOIP_FARM_HEARTBEAT_CANNOT_GET_RESULTS_FROM_DB  			= NVOIP_FARM + 24;
	public static final long NVOIP_FARM_CANNOT_FIND_CORE_IP  			= NVOIP_FARM + 25;
	public static final long NVOIP_FARM_INVALID_CORE_IP 	 			= NVOIP_FARM + 26;	
	public static final long NVOIP_FARM_FARM_ID_ALREADY_EXIST  							= NVOIP_FARM + 27;	
	public static final long NVOIP_FARM_FARM_ID_DOES_NOT_EXIST  							= NVOIP_FARM + 28;	
	
	
	/**
	 * Domain block base 2100000, with offsets 1 to 9, so NVOIP_DOMAIN_INVALID_TYPE is 2100009.
	 */
	public static final long NVOIP_DOMAIN					= NVOIP_BASE + 2100000;	
	
	public static final long NVOIP_DOMAIN_DOMAIN_UID_NOT_FOUND  	       									= NVOIP_DOMAIN + 1;	
	public static final long NVOIP_DOMAIN_DOMAIN_NAME_NOT_FOUND 	   										= NVOIP_DOMAIN + 2;		
	public static final long NVOIP_DOMAIN_DOMAIN_LARGER_THAN_51_CHARACTERS  	          					= NVOIP_DOMAIN + 3;	
	public static final long NVOIP_DOMAIN_DOMAIN_NAME_LARGER_THAN_51_CHARACTERS  	 	 					= NVOIP_DOMAIN + 4;					
	public static final long NVOIP_DOMAIN_VCC_URL_NOT_FOUND  								          					= NVOIP_DOMAIN + 5;			
	public static final long NVOIP_DOMAIN_ALREADY_EXISTS  								          					= NVOIP_DOMAIN + 6;		
	public static final long NVOIP_DOMAIN_DOES_NOT_EXISTS  								          					= NVOIP_DOMAIN + 7;		
	public static final long NVOIP_DOMAIN_TYPE_NOT_FOUND    	    							 	 			= NVOIP_DOMAIN + 8;	
	public static final long NVOIP_DOMAIN_INVALID_TYPE 	   						  	      									= NVOIP_DOMAIN + 9;				
	
	/**
	 * User offsets are not contiguous (1, 2, 4, then 10 to 18), so check a new user code against
	 * the offsets in use so that no number is used twice.
	 */
	public static final long NVOIP_USER					= NVOIP_BASE + 2200000;		
	public static final long NVOIP_USER_USER_ID_NOT_FOUND      							 	 					= NVOIP_USER + 1;	
	public static final long NVOIP_USER_ADD_ROLES_COULD_NOT_ADD_ROLE    						 	 					= NVOIP_USER + 2;
	public static final long NVOIP_USER_USER_UID_LARGER_THAN_50_CHARACTERS       						 	 					= NVOIP_USER + 4;	
	public static final long NVOIP_USER_USER_ID_ALREADY_EXISTS    						 	 					= NVOIP_USER + 10;
	public static final long NVOIP_USER_DOMAIN_NOT_FOUND    						 							= NVOIP_USER + 11;	
	public static final long NVOIP_USER_STATION_LARGER_THAN_50_CHARACTERS    						 	 	= NVOIP_USER + 12;
	public static final long NVOIP_USER_ROLE_NOT_FOUND  								     						= NVOIP_USER + 13;					
	public static final long NVOIP_USER_FNAME_LARGER_THAN_50_CHARACTERS         							 	= NVOIP_USER + 14;
	public static final long NVOIP_USER_LNAME_LARGER_THAN_50_CHARACTERS         							 	= NVOIP_USER + 15;	
	public static final long NVOIP_USER_USER_ID_DOES_NOT_EXIST         									= NVOIP_USER + 16;														
	public static final long NVOIP_USER_FNAME_NOT_FOUND         									= NVOIP_USER + 17;				
	public static final long NVOIP_USER_LNAME_NOT_FOUND           									= NVOIP_USER + 18;	
		
	/**
	 * Number block base 2300000 with offsets 1 to 9. Several of these constants lack the NVOIP_
	 * prefix but still belong to this block; for example NUMBER_NOT_US_E164 is 2300009.
	 */
	public static final long NVOIP_NUMBER					= NVOIP_BASE + 2300000;	
	public static final long NVOIP_NUMBER_NUMBER_ID_NOT_FOUND  							= NVOIP_NUMBER + 1;
	public static final long NVOIP_NUMBER_NUMBER_NOT_FOUND  								= NVOIP_NUMBER + 2;
	public static final long NUMBER_USER_ID_NOT_FOUND  							 	 					= NVOIP_NUMBER + 3;	
	public static final long NUMBER_NUMBER_ID_DOES_NOT_EXIST	    							 			= NVOIP_NUMBER + 4;	
	public static final long NUMBER_NUMBER_SMALLER_THAN_7_DIGITS  							 				= NVOIP_NUMBER + 5;	
	public static final long NUMBER_NUMBER_LARGER_THAN_22_DIGITS  							 				= NVOIP_NUMBER + 6;
	public static final long NUMBER_USER_ID_DOES_NOT_EXIST  							 					= NVOIP_NUMBER + 7;	
	public static final long NVOIP_NUMBER_NUMBER_ALREADY_EXISTS 							 					= NVOIP_NUMBER + 8;	
	public static final long NUMBER_NOT_US_E164  								 					= NVOIP_NUMBER + 9;	
	
	/**
	 * Station offsets run from 1 to 23 with 13, 15 and 16 unused;
	 * NVOIP_STATION_VALIDATION_PASSWORD_NOT_FOUND is 2400000 + 23 = 2400023.
	 */
	public static final long NVOIP_STATION					= NVOIP_BASE + 2400000;		
	public static final long NVOIP_STATION_ADD_STATION_COULD_NOT_ADD_TO_DB						 = NVOIP_STATION + 1;
	public static final long NVOIP_STATION_VALIDATION_STATION_ID_NOT_FOUND          			 = NVOIP_STATION + 2;
	public static final long NVOIP_STATION_VALIDATION_HA1_NOT_FOUND                			 = NVOIP_STATION + 3;
	public static final long NVOIP_STATION_VALIDATION_STATION_SIP_USERNAME_IS_SMALLER_THAN_ZERO 		 = NVOIP_STATION + 4;					
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_IS_SMALLER_THAN_ONE 		         = NVOIP_STATION + 5;
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_IS_LARGER_OR_EQUALS_TO_FOUR 		 = NVOIP_STATION + 6;					
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_CANNOT_FIND_TYPE 		             = NVOIP_STATION + 7;					
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_INVALID_TYPE 				     = NVOIP_STATION + 8;					
	public static final long NVOIP_STATION_CONFIG_STATION_TYPE_DOES_NOT_EXIST 					     = NVOIP_STATION + 9;	
	public static final long NVOIP_STATION_VALIDATION_SIP_USERNAME_ALREADY_EXISTS 					 = NVOIP_STATION + 10;
	public static final long NVOIP_STATION_STATION_UID_LARGER_THAN_50_CHARACTERS 					 = NVOIP_STATION + 11;
	public static final long NVOIP_STATION_HA1_LARGER_THAN_50_CHARACTERS 					 		 = NVOIP_STATION + 12;		
	public static final long NVOIP_STATION_URI_NOT_FOUND 					 						 = NVOIP_STATION + 14;
	public static final long NVOIP_STATION_URI_LARGER_THAN_1024_CHARACTERS 					 		 = NVOIP_STATION + 17;	
	public static final long NVOIP_STATION_SIP_USERNAME_DOES_NOT_EXIST								= NVOIP_STATION + 18;	
	public static final long NVOIP_STATION_ALREADY_EXIST								= NVOIP_STATION + 19;
	public static final long NVOIP_STATION_DOES_NOT_EXIST								= NVOIP_STATION + 20;
	public static final long NVOIP_STATION_DOMAIN_NOT_FOUND							= NVOIP_STATION + 21;
	public static final long NVOIP_STATION_PASSWORD_LARGER_THAN_50_CHARACTERS							= NVOIP_STATION + 22;
	public static final long NVOIP_STATION_VALIDATION_PASSWORD_NOT_FOUND							= NVOIP_STATION + 23;
	
	/**
	 * The call and event blocks define only their base values, 2500000 and 2600000, with no
	 * specific codes under them.
	 */
	public static final long NVOIP_CALL						= NVOIP_BASE + 2500000;
	
	public static final long NVOIP_EVENT					= NVOIP_BASE + 2600000;
	
	/**
	 * Validation block at 2700000; its two codes are 2700001 and 2700002.
	 */
	public static final long NVOIP_VALIDATION					= NVOIP_BASE + 2700000;
	public static final long NVOIP_VALIDATION_IP_ADDRESS_NOT_FOUND			        	 = NVOIP_VALIDATION + 1;
	public static final long NVOIP_VALIDATION_IP_INVALID                                 = NVOIP_VALIDATION + 2;  
	
	/**
	 * Util block at 2800000, with offsets 1 to 4; NVOIP_UTIL_CANNOT_SEND_GET_TO_URL is 2800004.
	 */
	public static final long NVOIP_UTIL					= NVOIP_BASE + 2800000;
	public static final long NVOIP_UTIL_IP_ADDRESS_IS_INVALID			        	 = NVOIP_UTIL + 1;
	public static final long NVOIP_UTIL_FSCLI_CONNECTION_ERROR			        	 = NVOIP_UTIL + 2;
	public static final long NVOIP_UTIL_DB_CHARACTER_NOT_ALLOWED			        	 = NVOIP_UTIL + 3;
	public static final long NVOIP_UTIL_CANNOT_SEND_GET_TO_URL  						 = NVOIP_UTIL + 4;
	
	
	
	/**
	 * The outer null check skips the lock once the instance exists. The inner check, made while
	 * holding the class lock, stops two threads that both saw null from each creating an instance.
	 */
	public static ExceptionManager instance() {
		if (exceptionManager == null) {
			synchronized (ExceptionManager.class) {
				if (exceptionManager == null) {
					exceptionManager = new ExceptionManager();
				}
			}
		}
		return exceptionManager;
	}

	/**
	 * Never returns normally. It logs the code and message, then throws NVoipRuntimeException with
	 * the same code and the message prefixed by a fixed build label.
	 */
	public void thrw(long id, String msg) throws NVoipRuntimeException {
		logger.warn("Exception occurred [" + id + "][12.0.30 " + msg + "] ");
		throw new NVoipRuntimeException(id, "Build Version:12.0.30 " + msg);
		
	}
	
	/**
	 * Behaves like the two-argument overload when isException is true. When it is false it neither
	 * logs nor throws and simply returns, so a caller can pass a condition and raise the error
	 * only when that condition holds.
	 */
	public void thrw(long id, String msg, boolean isException) throws NVoipRuntimeException {
		if( isException ) {
			logger.warn("Exception occurred [" + id + "][12.0.30 " + msg + "] ");
			throw new NVoipRuntimeException(id, "Build Version:12.0.30 " + msg);
		}
		
	}
	
}
