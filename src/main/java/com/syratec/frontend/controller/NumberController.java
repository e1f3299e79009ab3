/*
 * Handles number create, delete and read under /rs/svc/number, storing rows in the local number
 * table. On a data center of type 1, create and delete are replayed to every pop frontend linked
 * to the number id. Forwarding happens only when the owning domain has type 1 and the number
 * passes the prefix rule noted in the handlers. Remote failures are only logged, so create and
 * delete report success once their local steps return.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigNumber;
import com.syratec.frontend.db.tables.ConfigNumberTable;
import com.syratec.frontend.db.tables.ConfigPop;
import com.syratec.frontend.db.tables.ConfigPopTable;
import com.syratec.frontend.db.tables.ConfigUserTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.model.number.GetNumberModel;
import com.syratec.frontend.model.number.PostNumberModel;
import com.syratec.frontend.validation.NumberValidation;
import com.syratec.frontend.view.ResponseView;

import java.util.List;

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
public class NumberController extends BaseController {
	
	/**
	 * The prefix is shared by the local route and the URL built for pop frontends.
	 */
	private static final String NUMBER_PREFIX = "/rs/svc/number";
	Logger logger = LoggerFactory.getLogger(NumberController.class);

	@RequestMapping(value = NUMBER_PREFIX + "/{numberId}", method = RequestMethod.POST)
	public @ResponseBody String postNumberNumberId(@PathVariable("numberId") String numberId, 
			@RequestBody PostNumberModel model) throws Exception {
		MDC.put("tid",  "|numberId:" + numberId);

		// The domain is looked up by the request's user id; its type decides below whether the
		// number is forwarded.
		ConfigDomain domain = ConfigDomainTable.instance().getByUserUid(model.getUserId());
		// The add's return value is not read, and the reply below is 200 either way.
		ConfigNumberTable.instance().add(numberId, model.getNumber(), model.getUserId(),
				model.getIntlCode(), model.getCountryCode(), model.getAreaCode());

		/*
		 * Only numbers starting with +1555, +1599 or a "+" not followed by "1"
		 * are forwarded to the POPs.
		 */
		
		if (ConfManager.instance().getDataCenterType() == 1 && domain.getType() == 1
				&& (model.getNumber().startsWith("+1555") || model.getNumber().startsWith("+1599") 
				|| (model.getNumber().startsWith("+") && !model.getNumber().startsWith("1", 1)))) {
			// DC needs to send the API to the frontends
			List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByNumberUid(numberId);
			// Reached for "+15551234567" or "+447700900123" (character 1 is not '1'), but not for
			// "+12125551234"; the pops are those linked to this number id.
			if (pops != null) {
				for (int i = 0 ; i < pops.size() ; i++) {
					String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend" + NUMBER_PREFIX + "/" + numberId;
					// A null reply or one containing "-ERR" is only logged; the loop continues and
					// the overall answer stays success.
					String view =  FEManager.instance().sendRequest(HttpMethod.POST, url, model);
					if (view == null || view.contains("-ERR")) {
						logger.warn("Error adding number in the POP [" + pops.get(i).getRegion() + "]");
					}
				}
			}
		}
		
		return FEManager.instance().parseJson(
				new ResponseView(200, "Successfully added number", "SUCCESS"));
	}

	@RequestMapping(value = NUMBER_PREFIX + "/{numberId}", method = RequestMethod.DELETE)
	public @ResponseBody String deleteNumberNumberId(@PathVariable("numberId") String numberId) throws Exception {
		MDC.put("tid",  "|numberId:" + numberId);

		// A null lookup ends the delete with a 500 before any remote or local change is made.
		ConfigNumber number = ConfigNumberTable.instance().get(numberId, true);
		if(number == null)
		{
			logger.warn("Error deleting the number -[" + numberId + "] can not find the number");
			return FEManager.instance().parseJson(
					new ResponseView(500, 
							"Error deleting the number -[" + numberId + "] can not find the number", "ERROR"));
		}
		
		// The number's user id is mapped to a user uid and then to its domain, whose type decides
		// forwarding as in create.
		String userUid = ConfigUserTable.instance().getUserUid(number.getUserId());
		ConfigDomain domain = ConfigDomainTable.instance().getByUserUid(userUid);
		
		/*
		 * Only numbers starting with +1555, +1599 or a "+" not followed by "1"
		 * are forwarded to the POPs.
		 */
		
		if (ConfManager.instance().getDataCenterType() == 1 && domain.getType() == 1
				&& (number.getNumber().startsWith("+1555") || number.getNumber().startsWith("+1599") 
						|| (number.getNumber().startsWith("+") && !number.getNumber().startsWith("1", 1)))) {
			// DC needs to send the API to the frontends
			List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByNumberUid(numberId);
			// Remote deletes run while the local number row still exists.
			if (pops != null) {
				for (int i = 0 ; i < pops.size() ; i++) {
					String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend" + NUMBER_PREFIX + "/" + numberId;
					// The DELETE is sent without a body; a failure is logged per region only.
					String view =  FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
					if (view == null || view.contains("-ERR")) {
						logger.warn("Error deleting the number in the POP [" + pops.get(i).getRegion() + "]");
					}
				}
			}
		}

		// The local delete runs whatever the remote outcomes were, and its result is not read.
		ConfigNumberTable.instance().delete(numberId);
					
		return FEManager.instance().parseJson(
				new ResponseView(200, "Successfully deleted the number", "SUCCESS"));
	}

	@RequestMapping(value = NUMBER_PREFIX + "/{numberId}", method = RequestMethod.GET)
	public @ResponseBody String getNumberNumberId(@PathVariable("numberId") String numberId) throws Exception {
		MDC.put("tid",  "|numberId:" + numberId);

		// Validation runs before the lookup, and GetNumberModel wraps the row that get returns.
		NumberValidation.instance().validateNumberId(numberId, false);

		return FEManager.instance().parseJson(new GetNumberModel(
				ConfigNumberTable.instance().get(numberId, true)));
	}

}
