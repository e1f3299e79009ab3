package com.syratec.frontend.db.tables;

/**
 * One row of the ConfigPop table: a POP (point of presence) of a farm in one region, with the
 * addresses the data center uses to reach it.
 */
public class ConfigPop {

	private String region;
	private String coreVip;
	private String feVip;
	private String outboundProxy;

	public ConfigPop() {
		super();
		this.region = null;
		this.coreVip = null;
		this.feVip = null;
		this.outboundProxy = null;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCoreVip() {
		return coreVip;
	}

	public void setCoreVip(String coreVip) {
		this.coreVip = coreVip;
	}

	public String getFeVip() {
		return feVip;
	}

	public void setFeVip(String feVip) {
		this.feVip = feVip;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	@Override
	public String toString() {
		return "ConfigPop [region=" + region + "]"
				+ "[coreVip=" + coreVip + "]"
				+ "[feVip=" + feVip + "]"
				+ "[outboundProxy=" + outboundProxy + "]";
	}
}
