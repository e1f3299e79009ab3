package com.syratec.frontend.model.farm;

import java.util.ArrayList;

/**
 * Farm request body of POST and PUT. pops lists the POPs of the farm, each in the same shape; the
 * data-center frontend forwards the whole body as it came to each POP's frontend.
 */
public class PostFarmModel
{
	private String region;
	private String coreVip;
	private String beVip;
	private String feVip;
	private String outboundProxy;
	private String stationRegistrar;
	private ArrayList<PostFarmModel> pops;

	public PostFarmModel()
	{

	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getRegion()
	{
		return this.region;
	}

	public void setCoreVip(String coreVip)
	{
		this.coreVip = coreVip;
	}

	public String getCoreVip()
	{
		return this.coreVip;
	}

	public void setBeVip(String beVip)
	{
		this.beVip = beVip;
	}

	public String getBeVip()
	{
		return this.beVip;
	}

	public void setFeVip(String feVip)
	{
		this.feVip = feVip;
	}

	public String getFeVip()
	{
		return this.feVip;
	}

	public void setOutboundProxy(String outboundProxy)
	{
		this.outboundProxy = outboundProxy;
	}

	public String getOutboundProxy()
	{
		return this.outboundProxy;
	}

	public void setStationRegistrar(String stationRegistrar)
	{
		this.stationRegistrar = stationRegistrar;
	}

	public String getStationRegistrar()
	{
		return this.stationRegistrar;
	}

	public void setPops(ArrayList<PostFarmModel> pops)
	{
		this.pops = pops;
	}

	public ArrayList<PostFarmModel> getPops()
	{
		return this.pops;
	}
}
