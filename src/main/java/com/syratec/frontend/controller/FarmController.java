/*
 * Exposes the farm REST endpoints under /rs/svc/farm: create, update, delete and read farm rows,
 * plus heartbeat, version and per-switch maintenance calls. Create and update first write the farm
 * row, then walk the pops list in the request body. For each pop they store a pop row locally and,
 * when the data center type is 1, replay the same request to that pop's frontend on port 8080.
 * Each write handler tags the logging MDC with the farm id and answers with a JSON ResponseView
 * built by FEManager. Database failures end the handler at once, while failed remote calls are
 * collected into one message and reported after the loop.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigFarm;
import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.db.tables.ConfigPop;
import com.syratec.frontend.db.tables.ConfigPopTable;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.model.farm.FarmFSMaintenanceModel;
import com.syratec.frontend.model.farm.GetFarmModel;
import com.syratec.frontend.model.farm.PostFarmModel;
import com.syratec.frontend.validation.FarmValidation;
import com.syratec.frontend.validation.ValidationManager;
import com.syratec.frontend.view.ResponseView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class FarmController extends BaseController {
	/**
	 * The prefix both maps the local routes and builds the URLs sent to pop frontends, so changing
	 * it changes both sides at once.
	 */
	private static final String FARM_PREFIX = "/rs/svc/farm";

	/**
	 * Shared singleton that receives a numeric code and a message on each failure path, just
	 * before the 500 response is built.
	 */
	private final static ExceptionManager exception = ExceptionManager.instance();

	Logger logger = LoggerFactory.getLogger(FarmController.class);

	@RequestMapping(value = FARM_PREFIX + "/{farmId}", method = RequestMethod.POST)
	public @ResponseBody String farmPostFarmId(@PathVariable("farmId") String farmId, @RequestBody PostFarmModel model)
			throws Exception {
		// Puts the farm id under the MDC key "tid" so log lines written while handling this
		// request carry it.
		MDC.put("tid", "|farmId:" + farmId);

		// The farm row is written first; if that fails, no pop rows are written and no remote
		// calls are made.
		DBResultModel result = ConfigFarmTable.instance().add(farmId, model.getRegion(), model.getCoreVip(),
				model.getBeVip(), model.getFeVip(), model.getOutboundProxy(), model.getStationRegistrar());

		if (result.getErrorCode() != 0L) {
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Adding the farmId:" + farmId + " Failed in the Data Center");
			return FEManager.instance().parseJson(new ResponseView(500,
					"Error adding the farm", "ERROR"));
		}

		// Without a pops list only the farm row is stored and the call reports success.
		if (model.getPops() != null) {
			ArrayList<PostFarmModel> clusters = model.getPops();
			// The farm is read back after the add so that pop rows use the farm id as stored.
			ConfigFarm farm = ConfigFarmTable.instance().get(farmId);
			if (logger.isDebugEnabled())
				logger.debug("DATACENTER TYPE:" + ConfManager.instance().getDataCenterType());

			String errorMsg = " Adding the farmId:" + farmId;
			// errorCode stays 0 unless a remote frontend call fails, and errorMsg gains one "
			// Failed in the region:X" suffix per failing pop; failures in regions A and B give "
			// Adding the farmId:f Failed in the region:A Failed in the region:B".
			long errorCode = 0;

			for (int i = 0; i < clusters.size(); i++) {
				// A pop whose FE VIP equals the request's own FE VIP is skipped completely, so no
				// pop row is stored for it and no request is sent to it.
				if (!clusters.get(i).getFeVip().contentEquals(model.getFeVip())) {
					// On type 0 only a pop in this server's configured region (compared
					// case-insensitively) is stored; on type 1 every listed pop is stored. With
					// local region "east" and pops "EAST" and "west" on type 0, only the EAST row
					// is added.
					if ((ConfManager.instance().getDataCenterType() == 0
							&& clusters.get(i).getRegion().equalsIgnoreCase(ConfManager.instance().getRegion()))
							|| ConfManager.instance().getDataCenterType() == 1) {
						result = ConfigPopTable.instance().add(farm.getFarmId(), clusters.get(i).getRegion(),
								clusters.get(i).getCoreVip(), clusters.get(i).getBeVip(), clusters.get(i).getFeVip(),
								clusters.get(i).getOutboundProxy(), clusters.get(i).getStationRegistrar());

						// A pop database failure returns at once; pops added earlier in the loop
						// stay stored.
						if (result.getErrorCode() != 0L) {
							exception.thrw(ExceptionManager.NVOIP_DB_ERROR, errorMsg + " Adding the POP:"
									+ clusters.get(i).getRegion() + " Failed in the Data Center");
							return FEManager.instance().parseJson(new ResponseView(500,
									"Error adding the farm", "ERROR"));
						}
					}

					if (ConfManager.instance().getDataCenterType() == 1) {
						// DC needs to send the API to the frontends
						String url = "http://" + clusters.get(i).getFeVip() + ":8080/frontend"
								+ FARM_PREFIX + "/" + farmId;
						// Forwards the whole request model, pops included; a null reply or one
						// containing "-ERR" counts as a failure, but the loop goes on to the
						// remaining pops.
						String view = FEManager.instance().sendRequest(HttpMethod.POST, url, model);
						if (view == null || view.contains("-ERR")) {
							logger.warn("API error");
							errorCode = ExceptionManager.NVOIP_ERROR;
							errorMsg += " Failed in the region:" + clusters.get(i).getRegion();
						}
					}
				}
			}

			// Success here means every forwarded call was accepted.
			if (errorCode == 0) {
				return FEManager.instance().parseJson(new ResponseView(200, "Successfully added farm",
					"SUCCESS"));
			}

			logger.warn("API error");
			exception.thrw(errorCode, errorMsg);
			return FEManager.instance().parseJson(
				new ResponseView(500, "Error adding the farm", "ERROR"));
		}

		return FEManager.instance().parseJson(new ResponseView(200, "Successfully added farm",
				"SUCCESS"));
	}

	@RequestMapping(value = FARM_PREFIX + "/{farmId}", method = RequestMethod.PUT)
	public @ResponseBody String putFarmFarmId(@PathVariable("farmId") String farmId,
			@RequestBody PostFarmModel model) throws Exception {
		MDC.put("tid", "|farmId:" + farmId);

		// The update is rejected only when all four of core VIP, BE VIP, FE VIP and outbound proxy
		// are null, empty or whitespace; a single filled field is enough to pass, and region and
		// station registrar are not checked.
		if (!(model.getCoreVip() != null && !model.getCoreVip().isEmpty() && !model.getCoreVip().trim().isEmpty())
				&& !(model.getBeVip() != null && !model.getBeVip().isEmpty() && !model.getBeVip().trim().isEmpty())
				&& !(model.getFeVip() != null && !model.getFeVip().isEmpty() && !model.getFeVip().trim().isEmpty())
				&& !(model.getOutboundProxy() != null && !model.getOutboundProxy().isEmpty()
						&& !model.getOutboundProxy().trim().isEmpty())) {
			exception.thrw(ExceptionManager.NVOIP_FARM, "Invalid parameters in farm update [" + farmId + "]");
			return FEManager.instance().parseJson(new ResponseView(500,
					"Invalid parameters in farm update", "ERROR"));
		}

		DBResultModel result = ConfigFarmTable.instance().update(farmId, model.getRegion(), model.getCoreVip(),
				model.getBeVip(), model.getFeVip(), model.getOutboundProxy(), model.getStationRegistrar());

		if (result.getErrorCode() != 0L) {
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Updating the farmId:" + farmId + " Failed in the Data Center");
			return FEManager.instance().parseJson(new ResponseView(500,
					"Error updating the farm", "ERROR"));
		}

		if (model.getPops() != null) {
			ArrayList<PostFarmModel> clusters = model.getPops();
			ConfigFarm farm = ConfigFarmTable.instance().get(farmId);
			if (logger.isDebugEnabled())
				logger.debug("DATACENTER TYPE:" + ConfManager.instance().getDataCenterType());

			String errorMsg = " Updating the farmId:" + farmId;
			long errorCode = 0;

			// The loop condition also stops on a stored error in result.
			for (int i = 0; i < clusters.size() && result.getErrorCode() == 0L; i++) {
				// Same self-skip rule as in create: the entry matching the request's FE VIP is
				// neither updated nor forwarded.
				if (clusters.get(i).getFeVip().contentEquals(model.getFeVip()))
					continue;
				if ((ConfManager.instance().getDataCenterType() == 0
						&& clusters.get(i).getRegion().equalsIgnoreCase(ConfManager.instance().getRegion()))
						|| (ConfManager.instance().getDataCenterType() == 1)) {
					result = ConfigPopTable.instance().update(farm.getFarmId(), clusters.get(i).getRegion(),
							clusters.get(i).getCoreVip(), clusters.get(i).getBeVip(), clusters.get(i).getFeVip(),
							clusters.get(i).getOutboundProxy(), clusters.get(i).getStationRegistrar());

					if (result.getErrorCode() != 0L) {
						exception.thrw(ExceptionManager.NVOIP_DB_ERROR, errorMsg + " Updating the POP:"
								+ clusters.get(i).getRegion() + " Failed in the Data Center");
						return FEManager.instance().parseJson(new ResponseView(500,
								"Error Updating the farm", "ERROR"));
					}
				}

				// Forwarded as PUT to the same path, so the pop frontend receives it as an update
				// of the same farm id.
				if (ConfManager.instance().getDataCenterType() == 1
						&& result.getErrorCode() == 0L) {
					// DC needs to send the API to the frontends
					String url = "http://" + clusters.get(i).getFeVip() + ":8080/frontend" + FARM_PREFIX
							+ "/" + farmId;
					String view = FEManager.instance().sendRequest(HttpMethod.PUT, url, model);
					if (view == null || view.contains("-ERR")) {
						logger.warn("API error");
						errorCode = ExceptionManager.NVOIP_ERROR;
						errorMsg += " Failed in the region:" + clusters.get(i).getRegion();
					}
				}
			}

			if (errorCode == 0) {
				return FEManager.instance().parseJson(new ResponseView(200,
						"Successfully updated the farm", "SUCCESS"));
			}

			logger.warn("API error");
			exception.thrw(errorCode, errorMsg);
			return FEManager.instance().parseJson(
					new ResponseView(500, "Error updating the farm",
							"ERROR"));
		}

		return FEManager.instance().parseJson(new ResponseView(200,
				"Successfully updated the farm", "SUCCESS"));
	}

	@RequestMapping(value = FARM_PREFIX + "/{farmId}", method = RequestMethod.DELETE)
	public @ResponseBody String farmDeleteFarmFarmId(@PathVariable("farmId") String farmId) throws Exception {
		MDC.put("tid", "|farmId:" + farmId);

		// Collects one suffix per failing region, as in create.
		String errorMsg = " Deleteing the farmId:" + farmId;
		long errorCode = 0;

		// On type 1 the pops are read and told to delete before the local farm row is removed.
		if (ConfManager.instance().getDataCenterType() == 1) {
			// DataCenter needs to send the API to the frontends
			List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByFarmUid(farmId);
			if (pops != null) {
				for (int i = 0; i < pops.size(); i++) {
					String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend" + FARM_PREFIX + "/"
							+ farmId;
					String view = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
					// Unlike create and update, a null or blank reply is not counted as a failure
					// here; only a non-blank reply containing "-ERR" is.
					if (StringUtils.isNotBlank(view) && view.contains("-ERR")) {
						logger.warn("Error deleting the farm in the POP [" + pops.get(i).getRegion() + "]");
						errorCode = ExceptionManager.NVOIP_ERROR;
						errorMsg += " Failed in the region:" + pops.get(i).getRegion();
					}
				}
			}
		}

		// The local row is deleted even when some remote deletes failed.
		DBResultModel result = ConfigFarmTable.instance().delete(farmId);

		// A database error takes precedence when choosing the reported code; failures only on the
		// remote side are reported with code 1000001.
		if (result.getErrorCode() == 0 && errorCode == 0) {
			return FEManager.instance().parseJson(new ResponseView(200,
					"Successfully deleted the farm", "SUCCESS"));
		} else if (result.getErrorCode() != 0)
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, errorMsg + " Failed in the Data Center");
		else
			exception.thrw(1000001L, errorMsg);

		return FEManager.instance().parseJson(new ResponseView(500,
				"Error deleting the farm", "ERROR"));
	}

	@RequestMapping(value = FARM_PREFIX + "/get", method = RequestMethod.GET)
	public @ResponseBody String farmGetFarm() {
		// Returns the list of farm uids as JSON, without MDC tagging or validation.
		return FEManager.instance().parseJson(ConfigFarmTable.instance().getFarmUids());
	}

	@RequestMapping(value = FARM_PREFIX + "/heartbeat", method = RequestMethod.GET)
	public @ResponseBody String farmGetHeartbeat() {
		// The query result is discarded; the reply is "OK" as long as the call returns normally.
		ConfigFarmTable.instance().getFarmHeartbeat();
		return "OK";
	}

	@RequestMapping(value = FARM_PREFIX + "/buildVersion", method = RequestMethod.GET)
	public @ResponseBody String farmGetBuildVersion() {
		if (logger.isDebugEnabled())
			logger.debug("The build version is [30.Thu Aug  6 13:41:44 MSK 2020] ");

		// The build string is fixed in code rather than read from configuration.
		return "30.Thu Aug  6 13:41:44 MSK 2020";
	}

	@RequestMapping(value = FARM_PREFIX + "/version", method = RequestMethod.GET)
	public @ResponseBody String farmGetVersion() {
		if (logger.isDebugEnabled())
			logger.debug("The version is [12.0.30] ");

		// The backend's version is fetched and appended after "+ BE" to the fixed frontend version
		// string.
		String backendComponentVersion = FEManager.instance().getBackendVersion();

		return "FE12.0.30 Thu Aug  6 13:41:44 MSK 2020 + BE" + backendComponentVersion;
	}

	@RequestMapping(value = FARM_PREFIX + "/{farmId}", method = RequestMethod.GET)
	public @ResponseBody String farmGetFarmFarmId(@PathVariable("farmId") String farmId) throws Exception {

		// Wraps the stored farm row in GetFarmModel for JSON output; farmId is not validated here.
		return FEManager.instance().parseJson(new GetFarmModel(ConfigFarmTable.instance().get(farmId)));
	}

	@RequestMapping(value = FARM_PREFIX + "/{farmId}"
			+ "/freeswitch" + "/{ip}" + "/FSMaintenance", method = RequestMethod.PUT)
	public @ResponseBody String fsMaintenance(@PathVariable("farmId") String farmId,
			@PathVariable("ip") String ip, @RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|farmId:" + farmId);

		// All maintenance handling, including use of the request body map, is done by
		// FarmFSMaintenanceModel.
		FarmFSMaintenanceModel model = new FarmFSMaintenanceModel(farmId, ip);

		return FEManager.instance().parseJson(model.getView(data));
	}

	@RequestMapping(value = FARM_PREFIX + "/{farmId}"
			+ "/freeswitch" + "/{ip}" + "/FSInservice", method = RequestMethod.PUT)
	public @ResponseBody String fsInService(@PathVariable("farmId") String farmId,
			@PathVariable("ip") String ip) throws Exception {
		MDC.put("tid", "|farmId:" + farmId);

		// A null farmId, or a null or empty ip, raises a 404 exception model at WARN level.
		if (farmId == null || ip == null || ip.isEmpty()) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"FarmFreeswitchStartMaintenanceModelCanNotFindRequiredParmams",
					"Cannot find the farm id or freeswitch IP param in farm freeswitch startMaintenance api");
		}
		// farmId is replaced by the value FarmValidation returns.
		farmId = FarmValidation.instance().validateFarmUid(farmId, false, true);

		// "fsctl resume" is handed to FSManager for the switch at ip; nothing from runFSThread is
		// read, so the reply is 200 either way.
		String cmd = "fsctl resume";
		FSManager fsm = new FSManager();
		fsm.runFSThread(cmd, ip, null, false);

		logger.debug("fsInService returning 200OK");
		return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
	}

	@RequestMapping(value = FARM_PREFIX + "/{farmId}"
			+ "/freeswitch" + "/{ip}" + "/FSStatus",
			method = RequestMethod.GET, produces = "application/json")
	public @ResponseBody String getFSStatus(@PathVariable("farmId") String farmId, @PathVariable("ip") String ip)
			throws Exception {
		MDC.put("tid", "|farmId:" + farmId);

		if (farmId == null || ip == null || ip.isEmpty()) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"getFSStatusCanNotFindRequiredParmams",
					"Cannot find the farm id or freeswitch IP param in farm freeswitch startMaintenance api");
		}
		farmId = FarmValidation.instance().validateFarmUid(farmId, false, true);

		// A result of zero or less is treated as a host name rather than an address, which selects
		// the hostname-based counters below.
		long ipaddr = ValidationManager.instance().validateIpAddress(ip, false);
		boolean isFqdn = false;
		if (ipaddr <= 0) {
			isFqdn = true;
		}

		FSManager fsm = new FSManager();
		String status = null;
		String cmd = "fsctl pause_check";
		// An exact reply of "true" means Maintenance, any other non-blank reply without "-ERR"
		// means InService, and a blank or "-ERR" reply means no response.
		String response = fsm.send(cmd, ip);

		if (StringUtils.isBlank(response) || response.contains("-ERR")) {
			status = "No Response from Freeswitch Service,Freeswitch might not be running";
		} else {
			logger.debug("Result is :" + response);
			if (response.contentEquals("true"))
				status = "Maintenance";
			else
				status = "InService";
		}

		int totalChannels = 0;
		int totalSoftphones = 0;
		int totalPstn = 0;
		if (isFqdn) {
			totalChannels = StateDialogTable.getInstance().getNumOfCallsByHostname(ip);
			totalSoftphones = StateDialogTable.getInstance().getNumOfSoftphoneAgentsByHostname(ip);
			totalPstn = StateDialogTable.getInstance().getNumOfPstnAgentsByHostname(ip);
		} else {
			totalChannels = StateDialogTable.getInstance().getNumOfCalls(ip);
			totalSoftphones = StateDialogTable.getInstance().getNumOfSoftphoneAgents(ip);
			totalPstn = StateDialogTable.getInstance().getNumOfPstnAgents(ip);
		}
		// JSON is assembled by hand; totalAgents is softphone plus PSTN agents, so 2 softphones
		// and 1 PSTN agent give totalAgents 3.
		return "{\"status\":\"" + status + "\",\"totalChannels\":" + totalChannels + ",\"totalAgents\":"
				+ (totalSoftphones + totalPstn) + "}";
	}
}
