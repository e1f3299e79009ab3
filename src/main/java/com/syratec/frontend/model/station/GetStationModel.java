/*
 * Builds the read view of a station from a ConfigStation row. The station uid, SIP username, URI
 * and number are copied straight across. The codec is resolved by looking up the row's codec id in
 * ConfigCodecProfilesTable and keeping that profile's uid, so callers see the uid rather than the
 * row's codec id. The no-arg constructor and setters let the model be filled field by field.
 */
package com.syratec.frontend.model.station;

import com.syratec.frontend.db.tables.ConfigCodecProfiles;
import com.syratec.frontend.db.tables.ConfigCodecProfilesTable;
import com.syratec.frontend.db.tables.ConfigStation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetStationModel
{

	private static final Logger logger = LoggerFactory.getLogger(GetStationModel.class);

	private String stationId;
	private long sipUsername;
	private String codecId;
	private String uri;
	private String number;

	public GetStationModel()
	{

	}

	public GetStationModel(ConfigStation configStation)
	{
		// A null row gives an empty model instead of failing: the strings stay null and
		// sipUsername stays 0.
		if (configStation == null)
		{
			logger.debug("Cannot get station model return empty ");
			return;
		}

		stationId = configStation.getStationUid();
		sipUsername = configStation.getSipUsername();

		// When no profile matches the row's codec id, codecId stays null while the other fields
		// are still filled.
		ConfigCodecProfiles configCodecProfile = ConfigCodecProfilesTable.instance().getById(configStation.getCodecId());
		if (configCodecProfile != null)
			codecId = configCodecProfile.getCodecUid();
		uri = configStation.getUri();
		number = configStation.getNumber();
	}

	public void setStationId(String stationId)
	{
		this.stationId = stationId;
	}

	public String getStationId()
	{
		return this.stationId;
	}

	public void setSipUsername(long sipUsername)
	{
		this.sipUsername = sipUsername;
	}

	public long getSipUsername()
	{
		return this.sipUsername;
	}

	public void setCodecId(String codecId)
	{
		this.codecId = codecId;
	}

	public String getCodecId()
	{
		return this.codecId;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getUri()
	{
		return this.uri;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return this.number;
	}
}
