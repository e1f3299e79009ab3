/*
 * Starts speech recognition on a call. getView checks that "headers", when present, is a Map and
 * "recgParams", when present, is a List, that callid is set, and that ASRValidation accepts
 * recgParams. It then has FSManager build an ASR dialplan from eventId, headers and params,
 * encodes it, and sends an inline uuid_transfer for the call's uuid over XML-RPC to the dialog's
 * IPv4.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.ASRValidation;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStartRecgModel {
    private String callid;
    private String eventId;
    FSManager fsm = new FSManager();

    static Logger log = LoggerFactory.getLogger(CallStartRecgModel.class);

    public CallStartRecgModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;
    }

    public ViewInterface getView(Map<String, Object> data) throws ExceptionView {

        // A present but wrongly typed entry is reported as a 404; a missing entry passes and
        // becomes null in the casts below.
        if(null != data.get("headers") && !(data.get("headers") instanceof Map)){
            log.warn("can't parse headers");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseHeaders", "Cannot parse headers in call startRecg api");
        }

        if(null != data.get("recgParams") && !(data.get("recgParams") instanceof List)){
            log.warn("can't parse recgParams");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseParams", "Cannot parse recgParams in call startRecg api");
        }

        // Only the container types were checked, so these casts do not check the keys, values or
        // list elements.
        Map<String, String> headers = (Map<String, String>) data.get("headers");
        List<Map<String, String>> recgParams = (List<Map<String, String>>) data.get("recgParams");

        if(this.callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotFindCallId", "Cannot find the call id in call startRecg api");
        }

        // When recgParams was absent, validateRecgParams receives null here.
        if(!ASRValidation.validateRecgParams(recgParams)){
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotFindParams", "Insufficient params in call startRecg api");
        }

        // Get details for the callid from DB
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);
        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
            String uuid = callDialog.getUuid();
            log.debug("CallStartRecgModel getView() DB replied with uuid:" + uuid);

            String dialplan = fsm.makeASRDialplan(this.eventId, headers, recgParams);

            // The dialplan goes through encodeAppArg before it becomes the transfer's application
            // argument.
            String cmd = String.format("uuid_transfer %s %s inline", uuid, fsm.encodeAppArg(dialplan));
            // Any dialog with a uuid gets 200 as long as sendXmlRpc returns normally; its result
            // is not read.
            fsm.sendXmlRpc(cmd, callDialog.getIpv4());

            return new ResponseView(200, "Sent ESL request", "ESL request sent");

        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", this.callid);
        }

    }
}
