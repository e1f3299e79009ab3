package com.syratec.frontend.model.farm;

import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.FarmValidation;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the media server at ip of a farm into maintenance with "fsctl pause"; FSInservice undoes it
 * with "fsctl resume", and FSStatus reads the state back with "fsctl pause_check".
 */
public class FarmFSMaintenanceModel {
	private String farmId;
	private String ip;

	static Logger log = LoggerFactory.getLogger(FarmFSMaintenanceModel.class);

	public FarmFSMaintenanceModel(String farmId, String ip) {
		this.farmId = farmId;
		this.ip = ip;
	}

	public ViewInterface getView(Map<String, String> data) throws Exception {
		if (farmId == null || ip == null || ip.isEmpty()) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"FarmFreeswitchStartMaintenanceModelCanNotFindRequiredParmams",
					"Cannot find the farm id or freeswitch IP param in farm freeswitch startMaintenance api");
		}
		farmId = FarmValidation.instance().validateFarmUid(farmId, false, true);

		String cmd = "fsctl pause";
		FSManager fsm = new FSManager();
		// As with fsctl resume, the reply is not checked.
		fsm.runFSThread(cmd, ip, null, false);

		log.debug("FarmFSMaintenanceModel returning 200OK");
		return new ResponseView(200, "SUCCESS", "SUCCESS");
	}
}
