/*
 * Turns one ConfigFarm row into a read-only farm view: the constructor reports a null row through
 * ExceptionManager, then copies seven string fields once, and the getters just return those
 * copies, with no setters to change them.
 */
package com.syratec.frontend.model.farm;

import com.syratec.frontend.db.tables.ConfigFarm;
import com.syratec.frontend.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read view of one farm. It holds the farm uid rather than the row's numeric farm id.
 */
public class GetFarmModel {

	private final static Logger logger = LoggerFactory.getLogger(GetFarmModel.class);
	/**
	 * Held statically, so every GetFarmModel reports errors through the same ExceptionManager
	 * reference.
	 */
	private final static ExceptionManager exception = ExceptionManager.instance();

	private String farmId;
	private String region;
	private String coreVip;
	private String beVip;
	private String feVip;
	private String outboundProxy;
	private String stationRegistrar;

	/**
	 * Values are captured at construction, so later changes to the ConfigFarm's fields do not show
	 * up in this model.
	 */
	public GetFarmModel(ConfigFarm configFarm) {

		logger.debug("Get farm model initialized ");
		// if the farm object is empty, the get model will throw an exception.
		if (configFarm == null)
			exception.thrw(ExceptionManager.NVOIP_FARM_FARM_ID_DOES_NOT_EXIST, "The farm is empty in trying to get farm ");

		this.farmId = configFarm.getFarmUid();
		this.region = configFarm.getRegion();
		this.coreVip = configFarm.getCoreVip();
		this.beVip = configFarm.getBeVip();
		this.feVip = configFarm.getFeVip();
		this.outboundProxy = configFarm.getOutboundProxy();
		this.stationRegistrar = configFarm.getStationRegistrar();
	}

	public String getFarmId() {
		return this.farmId;
	}

	public String getRegion() {
		return this.region;
	}

	public String getCoreVip() {
		return this.coreVip;
	}

	public String getBeVip() {
		return this.beVip;
	}

	public String getFeVip() {
		return this.feVip;
	}

	public String getOutboundProxy() {
		return this.outboundProxy;
	}

	public String getStationRegistrar() {
		return this.stationRegistrar;
	}
}
