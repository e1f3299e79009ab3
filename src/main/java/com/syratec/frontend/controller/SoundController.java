/*
 * Manages stored sound entries over REST under /rs/svc/sound: adding a domain's not-available
 * sound, changing a sound's file path, deleting, and reading, all through the ConfigSoundTable
 * singleton. Each handler tags the thread's MDC with the sound id. The add and update handlers
 * check their required body fields for null and empty before calling the table. An error code of 0
 * gives a 200 SUCCESS ResponseView; any other code is passed to the exception manager with the
 * table's error text and the id, and a 500 ERROR view follows. Every response is a JSON string
 * from FEManager.parseJson.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigSoundTable;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.view.ResponseView;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SoundController extends BaseController {

    private static final String SOUND_PREFIX = "/rs/svc/sound";
    /**
     * No logger is declared, so failures surface only through this exception manager and the
     * returned view.
     */
    private static final ExceptionManager exception = ExceptionManager.instance();

    /**
     * @api {post} /rs/svc/sound/:soundId/addNotAvailable       Add not available sound
     * @apiName addNotAvailableSound
     * @apiGroup Management API
     *
     * @apiParam {string} soundId  Unique sound identifier
     *
     * @apiParam {object} param   Parameter data
     * @apiParam {string} param.domainId  Domain unique identifier
     * @apiParam {string} param.path  Sound file path
     *
     *
     */
    @RequestMapping(value = SOUND_PREFIX + "/{soundId}/addNotAvailable", method = RequestMethod.POST)
    @ResponseBody
    public String addNotAvailableSound(@PathVariable("soundId") String soundId, @RequestBody Map<String, String> param) throws Exception {
        // Tags log output on this thread with "|soundId:" plus the id, for example "|soundId:s1".
        MDC.put("tid", "|soundId:" + soundId);

        // domainId is checked first, so a body missing both fields is answered with the domainId
        // message only; isEmpty, unlike isBlank, lets a whitespace value such as " " through.
        if (param == null || param.get("domainId") == null || param.get("domainId").isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Missing domainId ");
            return FEManager.instance().parseJson(new ResponseView(500, "Missing domainId ", "ERROR"));
        }
        
        // The null-body case was already handled above, so only path decides here; it must be
        // non-null and non-empty.
        if ((param != null)&&(param.get("path") == null || param.get("path").isEmpty())) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Missing path ");
            return FEManager.instance().parseJson(new ResponseView(500, "Missing path ", "ERROR"));
        }
        // Arguments go in the order domainId, soundId, path, so the path id sits between the two
        // body values.
        DBResultModel dbres = ConfigSoundTable.instance().addNotAvailableSound(param.get("domainId"), soundId, param.get("path"));
        // Only an error code of zero counts as success, and that branch returns before any error
        // reporting.
        if (dbres.getErrorCode() == 0L) {
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully added the csound", "SUCCESS"));
        }
        // The message appends the sound id in brackets, for example "<table error> [s1]", so the
        // report names the sound that failed.
        exception.thrw(ExceptionManager.NVOIP_DB_ERROR, dbres.getErrorString() + " [" + soundId + "]");

        return FEManager.instance().parseJson(new ResponseView(500, "Error adding NotAvailable sound [" + soundId + "]",
                "ERROR"));
    }

    /**
     * @api {put} /rs/svc/sound/:soundId       Update sound
     * @apiName updateSound
     * @apiGroup Management API
     *
     * @apiParam {string} soundId  Sound unique identifier
     *
     * @apiParam {object} param   Parameter data
     * @apiParam {string} param.path  Sound file path
     *
     *
     */
    @RequestMapping(value = SOUND_PREFIX + "/{soundId}", method = RequestMethod.PUT)
    @ResponseBody
    public String updateSound(@PathVariable("soundId") String soundId, @RequestBody Map<String, String> param) throws Exception {
        MDC.put("tid", "|soundId:" + soundId);

        // An update needs only path; the sound id comes from the URL, and no domainId is read.
        if (param == null || param.get("path") == null || param.get("path").isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Missing path ");
            return FEManager.instance().parseJson(new ResponseView(500, "Missing path ", "ERROR"));
        }
        // Update gets just the id and the new path, so no other sound attributes are passed.
        DBResultModel dbres = ConfigSoundTable.instance().update(soundId, param.get("path"));
        if (dbres.getErrorCode() == 0L) {
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully updated the sound", "SUCCESS"));
        }
        // Same reporting as add: table error text plus the bracketed id, then the 500 view if this
        // call returns normally.
        exception.thrw(ExceptionManager.NVOIP_DB_ERROR, dbres.getErrorString() + " [" + soundId + "]");

        return FEManager.instance().parseJson(new ResponseView(500, "Error updating the sound [" + soundId + "]",
                "ERROR"));
    }

    /**
     * @api {delete} /rs/svc/sound/:soundId      Delete sound
     * @apiName deleteSound
     * @apiGroup Management API
     *
     * @apiParam {string} soundId  Sound unique identifier
     *
     */
    @RequestMapping(value = SOUND_PREFIX + "/{soundId}", method = RequestMethod.DELETE)
    @ResponseBody
    public String deleteSound(@PathVariable("soundId") String soundId) throws Exception {
        MDC.put("tid", "|soundId:" + soundId);

        // Delete reads no body and runs no validation; the result code alone decides the response.
        DBResultModel dbres = ConfigSoundTable.instance().delete(soundId);
        if (dbres.getErrorCode() == 0L) {
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully deleted the Sound", "SUCCESS"));
        }
        exception.thrw(ExceptionManager.NVOIP_DB_ERROR, dbres.getErrorString() + " [" + soundId + "]");

        return FEManager.instance().parseJson(new ResponseView(500, "Error deleting the" + "Sound [" + soundId + "]",
                "ERROR"));
    }

    /**
     * @api {get} /rs/svc/sound/:soundId      Get sound
     * @apiName getSound
     * @apiGroup Management API
     *
     * @apiParam {string} soundId  Sound unique identifier
     *
     */
    @RequestMapping(value = SOUND_PREFIX + "/{soundId}", method = RequestMethod.GET)
    @ResponseBody
    public String getSound(@PathVariable("soundId") String soundId) throws Exception {
        MDC.put("tid", "|soundId:" + soundId);
        // The get result is serialized as returned, with no error-code check or ResponseView
        // wrapper.
        return FEManager.instance().parseJson(ConfigSoundTable.instance().get(soundId));
    }

}
