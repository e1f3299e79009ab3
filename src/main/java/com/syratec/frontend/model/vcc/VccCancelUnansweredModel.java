/*
 * Cancels the unanswered calls that belong to one contact. getView rejects a missing contact with
 * a 404 through ExceptionManager, then loads the matching unanswered dialogs from
 * StateDialogTable. Every dialog in state 0 then gets a uuid_kill command, sent by FSManager to
 * that dialog's own IPv4 address. The caller gets a 200 ResponseView once the commands have been
 * handed off.
 */
package com.syratec.frontend.model.vcc;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VccCancelUnansweredModel {

	private String vccContact;
	static Logger log = LoggerFactory.getLogger(VccCancelUnansweredModel.class);

	public VccCancelUnansweredModel() {

	}

	public VccCancelUnansweredModel(String vccContact) {
		this.vccContact = vccContact;
	}

	public void setVccContact(String vccContact) {
		this.vccContact = vccContact;
	}

	public String getVccContact() {
		return vccContact; 
	}

	public static String randomString()
	{
		Random rand = new Random();
		// nextFloat is in [0, 1), so n runs from 100000 up to below 1000000 and always has six
		// digits; for example, 0.5 gives 100000 + 450000 = 550000.
		int n = (int) (100000 + rand.nextFloat() * 900000);
		return Integer.toString(n);
	}

	public ViewInterface getView(Map<String, String> data) throws ExceptionView {
		ExceptionManager exception = ExceptionManager.instance();
		if (vccContact == null || vccContact.isEmpty()) {
			exception.thrw(404, "Cannot find the vccContact in Vcc Cancel Unanswered api");
		}
		
		// The contact is wrapped in the % LIKE wildcard so that it can match anywhere inside the
		// stored value.
		String vccUrl = "%" + vccContact + "%";
		List<StateDialog> list = StateDialogTable.getInstance().getUnansweredDialogs(vccUrl);
		if (list == null || list.isEmpty()) {
			exception.thrw(404, "Cannot find calls in unanswered state that belong to the core:" + vccContact);
		}

		FSManager fsm = new FSManager();
		for (StateDialog dialog : list) {
			// Only dialogs in state 0 are killed; dialogs in any other state in the list are
			// skipped.
			if (dialog.getState() == 0) {
				String cmd = "uuid_kill " + dialog.getUuid();
				fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
			}
		}

		log.debug("VccCancelUnansweredModel returning 200OK");
		// The 200 is returned even when no dialog was in state 0 and no command was sent.
		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
