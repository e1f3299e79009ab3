/*
 * Exposes the user REST endpoints for adding, deleting, listing and reading users and for the dial
 * event. Add and delete change the local user table. When the data-center type is 1 and the user's
 * domain type is 1, they also send the same request to each POP linked to the user, at that POP's
 * frontend VIP on port 8080. POP failures are only logged. Listing, reading and dial are answered
 * on this frontend alone; dial is handed to UserDialModel. Every handler returns JSON made by
 * FEManager.parseJson.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigPop;
import com.syratec.frontend.db.tables.ConfigPopTable;
import com.syratec.frontend.db.tables.ConfigUserTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.model.user.GetUserModel;
import com.syratec.frontend.model.user.PostUserModel;
import com.syratec.frontend.model.user.UserDialModel;
import com.syratec.frontend.view.ResponseView;

import java.util.List;
import java.util.Map;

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
public class UserController extends BaseController
{
   // class member definitions
   private final static Logger logger = LoggerFactory.getLogger(UserController.class);
   private final static String USER_PREFIX = "/rs/svc/user";

   public UserController()
   {
      logger.debug("User controller initialized ");
   }

   /**
    * Handles POST to create a user, storing the domain id, first name, last name and type from the
    * body.
    */
   @RequestMapping(value = UserController.USER_PREFIX + "/{userId}", method = RequestMethod.POST)
   public @ResponseBody
   String postUserUserId(@PathVariable("userId") String userId, @RequestBody
         PostUserModel model) throws Exception
   {
      MDC.put("tid", "|userId:" + userId);
      // The return value of the local add is not inspected. The method always ends with a 200
      // "SUCCESS" reply.
      ConfigUserTable.instance().add(userId, model.getDomainId(), model.getFirstName(),
            model.getLastName(), model.getType());

      // The domain comes from the request's domain id and decides, together with the data-center
      // type, whether the user is copied to the POPs.
      ConfigDomain domain = ConfigDomainTable.instance().get(model.getDomainId());
      if (ConfManager.instance().getDataCenterType() == 1)
      {
         if (domain.getType() == 1)
         {
            List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByUserUid(userId);
            if (pops != null)
            {
               for (int i = 0; i < pops.size(); i++)
               {
                  // Forward the POST request to the POP
                  String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend"
                        + UserController.USER_PREFIX + "/" + userId;
                  // The POP receives the same body at the same path. A null reply or one
                  // containing "-ERR" is logged, and the loop goes on to the next POP.
                  String view = FEManager.instance().sendRequest(HttpMethod.POST, url, model);
                  if ((view == null) || (view.contains("-ERR")))
                  {
                     logger.warn("Error adding user to the POP [" + pops.get(i).getRegion() + "]");
                  }
               }
            }
         }
      }
      return FEManager.instance().parseJson(
            new ResponseView(200, "Successfully added user",
                  "SUCCESS"));
   }

   /**
    * Handles DELETE of a user. The domain is found from the user id, so this lookup must run
    * before the local row is removed at the end.
    */
   @RequestMapping(value = UserController.USER_PREFIX + "/{userId}", method = RequestMethod.DELETE)
   public @ResponseBody
   String deleteUserUserId(@PathVariable("userId") String userId) throws Exception
   {
      MDC.put("tid", "|userId:" + userId);
      ConfigDomain domain = ConfigDomainTable.instance().getByUserUid(userId);
      // Without a domain nothing is deleted, locally or remotely, and a 500 "ERROR" view is
      // returned.
      if (domain == null)
      {
         logger.warn("Error deleting user - can not find the domain");
         return FEManager.instance().parseJson(
               new ResponseView(500,
                     "Error deleting user - can not find the domain", "ERROR"));
      }

      if (ConfManager.instance().getDataCenterType() == 1)
      {
         if (domain.getType() == 1)
         {
            List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByUserUid(userId);
            if (pops != null)
            {
               for (int i = 0; i < pops.size(); i++)
               {
                  // Forward the DELETE request to the POP
                  String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend"
                        + UserController.USER_PREFIX + "/" + userId;
                  // DELETE is sent to each linked POP with a null body. Failures are logged, and
                  // the next POP is still tried.
                  String view = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
                  if ((view == null) || (view.contains("-ERR")))
                  {
                     logger.warn("Error deleting user in the POP [" + pops.get(i).getRegion() + "]");
                  }
               }
            }
         }
      }
      // The local delete runs after the forwarding. Its outcome is not checked, so the reply is
      // always 200.
      ConfigUserTable.instance().delete(userId);
      return FEManager.instance().parseJson(
            new ResponseView(200, "Successfully deleted the user", "SUCCESS"));
   }

   /**
    * Returns the list of user uids from the local table as JSON. The literal "/get" path sits
    * beside "/{userId}"; Spring prefers the literal match, so a GET for "get" reaches this
    * handler.
    */
   @RequestMapping(value = UserController.USER_PREFIX + "/get", method = RequestMethod.GET)
   public @ResponseBody
   String getUser() throws Exception
   {
      return FEManager.instance().parseJson(ConfigUserTable.instance().getUserUids());
   }

   @RequestMapping(value = UserController.USER_PREFIX + "/{userId}", method = RequestMethod.GET)
   public @ResponseBody
   String getUserUserId(@PathVariable("userId") String userId) throws Exception
   {
      MDC.put("tid", "|userId:" + userId);
      // Wraps the user row, fetched with the extra true argument, in GetUserModel for the JSON
      // reply.
      return FEManager.instance().parseJson(
            new GetUserModel(ConfigUserTable.instance().getUserRow(userId, true)));
   }

   /**
    * Handles the dial event by passing the body map to UserDialModel, built from the user and
    * event ids. The elapsed time is logged at debug level in whole milliseconds, cut down by
    * integer division.
    */
   @RequestMapping(value = UserController.USER_PREFIX + "/{userId}/event/{eventId}/dial", method = RequestMethod.PUT)
   public @ResponseBody
   String dial(@PathVariable("userId") String userId, @PathVariable("eventId") String eventId,
         @RequestBody Map<String, Object> data) throws Exception
   {
      long startTime = System.nanoTime();
      MDC.put("tid", "|userId:" + userId);

      UserDialModel model = new UserDialModel(userId, eventId);
      ResponseView view = (ResponseView) model.getView(data);
      long endTime = System.nanoTime();
      logger.debug("dial API took time in ms:" + ((endTime - startTime) / 1000000));
      return FEManager.instance().parseJson(view);
   }

}
