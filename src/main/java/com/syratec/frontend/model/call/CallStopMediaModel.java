/*
 * Stops all media on a call: file playback, anything a break interrupts, and an active recording.
 * getView looks up the call's uuid, sends uuid_fileman stop, then uuid_break all followed by
 * checkChannelStatus. It then asks checkRecordStatus for a recording file and, when one is named,
 * sends uuid_record stop for it. The status code comes from whichever reply is last stored in ret.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStopMediaModel {

	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();

	static Logger log = LoggerFactory.getLogger(CallStopMediaModel.class);

	public CallStopMediaModel() {
	}

	public CallStopMediaModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}

	public String getCallid() {
		return this.callid;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}

	public ViewInterface getView() throws Exception {

        if(this.callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopMediaModelCanNotFindCallId", "Cannot find the call id in call stop media api");
        }


        // Get details for the callid from DB
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);

        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) {
                log.debug("CallStopMediaModel getView() DB  replied with uuid:" + uuid);
            }

            // stop the prompt first if any
            // stop the play_and_get_digits
            String cmd = "uuid_fileman " + uuid + " stop";
            if (log.isDebugEnabled()) {
                log.debug("CallStopMediaModel ESL request: [" + cmd + "] ");
            }
            // The fileman reply is discarded, so only the later commands can produce a 500.
            fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);

            // stop the moh 
            cmd = "uuid_break " + uuid + " all";
            
            
            // ret holds the break reply here; it is replaced below only when a recording stop is
            // actually sent.
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            // check channel status
            fsm.checkChannelStatus(uuid, "break", cmd, callDialog.getIpv4(), false);


            // look up the file of an active recording, if any
            String file = fsm.checkRecordStatus(uuid, callDialog.getIpv4());

            if (log.isDebugEnabled()) {
                log.debug("CallStopMediaModel file:" + file);
            }

			// stop the recording; skip when there is no file name
			if (null != file && !file.isEmpty()) {
				try {
					// The file name is URL-decoded first. A decoding failure goes to the catch,
					// which logs and leaves ret as the break reply, so the response can still be
					// 200.
					file = URLDecoder.decode(file, "UTF-8");
					if (log.isDebugEnabled()) {
						log.debug("CallStopMediaModel CallStopMediaModel after decode:" + file);
					}

					// Only the text before the first "|" is used as the path. Example: decoded
					// "/rec/a.wav|x" with uuid "u1" sends "uuid_record u1 stop /rec/a.wav"; with
					// no "|", the whole name is used.
					String[] parts = file.split("\\|");
					if (log.isDebugEnabled()) {
						log.debug("CallStopMediaModel file:" + parts[0]);
					}

					cmd = "uuid_record " + uuid + " stop " + parts[0];
					ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);

				} catch (Exception e) {
					log.warn("CallStopMediaModel Error decoding file - recording will not be stopped for the channel:"
							+ uuid);
				}
			}
            // A blank reply counts as success; only "-ERR" in the last stored reply gives a 500.
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
            	return new ResponseView(500, "StopMedia request failed", "Error response from FS");
            } else {
            	return new ResponseView(200, "Sent ESL request", "ESL request sent");
            }
        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", this.callid);
        }
    }

}
