package com.syratec.frontend.manager;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigFarm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide source of the environment values a call needs: the core address and outbound proxy
 * of a farm, the VCC url of a domain, and the default result string of a SIP code. The getters
 * taking a row return null for a null row, so callers may check the result instead of the row.
 */
public class FEEnvManager {

	private static final Logger logger = LoggerFactory.getLogger(FEEnvManager.class);

	/**
	 * volatile makes the double-checked locking in instance() publish a fully constructed object
	 * to other threads.
	 */
	private static volatile FEEnvManager feEnvManager = null;

	private FEEnvManager() {
	}

	public static FEEnvManager instance() {
		if (feEnvManager == null) {
			synchronized (FEEnvManager.class) {
				if (feEnvManager == null) {
					feEnvManager = new FEEnvManager();
				}
			}
		}
		return feEnvManager;
	}

	/**
	 * The farm's core VIP, or null when there is no farm.
	 */
	public String getCoreIp(ConfigFarm farm) {
		if (farm == null) {
			logger.warn("getCoreIp: no farm ");
			return null;
		}
		return farm.getCoreVip();
	}

	/**
	 * The farm's outbound proxy, or null when there is no farm.
	 */
	public String getOutboundProxy(ConfigFarm farm) {
		if (farm == null) {
			logger.warn("getOutboundProxy: no farm ");
			return null;
		}
		return farm.getOutboundProxy();
	}

	/**
	 * The domain's VCC url, or null when there is no domain.
	 */
	public String getVccUrl(ConfigDomain domain) {
		if (domain == null) {
			logger.warn("getVccUrl: no domain ");
			return null;
		}
		return domain.getVccUrl();
	}

	/**
	 * The result string reported to the VCC for a SIP code that no provider row maps. These are
	 * the SIP answers to the hangup causes that CallHangupModel sends (USER_BUSY,
	 * UNALLOCATED_NUMBER, NUMBER_CHANGED), under the names the VCC uses. Any other code gives null.
	 */
	public String getResultString(int sipCode) {
		switch (sipCode) {
		case 486:
			return "BUSY";
		case 404:
			return "UNALLOCATED_NUMBER";
		case 410:
			return "NUMBER_CHANGED";
		default:
			return null;
		}
	}
}
