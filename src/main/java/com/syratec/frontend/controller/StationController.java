/*
 * Exposes the station REST endpoints for creating, deleting, reading and connecting stations and
 * for starting and stopping monitoring. Add and delete change the local station table. When the
 * configured data-center type is 1 and the station's domain type is 1, they also replay the same
 * request over HTTP to the frontend of one or more POPs: for PSTN stations to every POP linked to
 * the station, for softphones to the POPs of the primary and backup regions in the station's farm.
 * Connect either builds the answer locally with StationConnectModel or forwards it to a POP,
 * trying candidates in order and returning the first reply with code 200. Each handler first sets
 * the MDC key "tid" to the station id so that log lines can be matched to the request. Every
 * handler returns the JSON text that FEManager.parseJson makes from a ResponseView or model.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.Api;
import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigFarm;
import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.db.tables.ConfigPop;
import com.syratec.frontend.db.tables.ConfigPopTable;
import com.syratec.frontend.db.tables.ConfigStation;
import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.RegsTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.model.station.GetStationModel;
import com.syratec.frontend.model.station.PostStationModel;
import com.syratec.frontend.model.station.StationConnectModel;
import com.syratec.frontend.model.station.StationMonitorModel;
import com.syratec.frontend.model.station.StationStopMonitorModel;
import com.syratec.frontend.view.ResponseView;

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
public class StationController extends BaseController
{
   // class member definitions
   private final static String STATION_PREFIX = "/rs/svc/station";
   private final static Logger logger = LoggerFactory.getLogger(StationController.class);
   /**
    * Shared ExceptionManager singleton; add and delete pass it NVOIP_DB_ERROR when the local table
    * reports a non-zero error code.
    */
   private final static ExceptionManager exception = com.syratec.frontend.manager.ExceptionManager.instance();

   /**
    * simple constructor which does almost nothing but logs that the controller got initialized
    */
   public StationController()
   {
      logger.debug("Starting station controller ");
   }

   /**
    * Handles POST to create a station. The "{stationId:.+}" pattern lets Spring bind an id that
    * contains dots whole, instead of cutting it at the last dot.
    */
   @RequestMapping(value = StationController.STATION_PREFIX + "/{stationId:.+}", method = RequestMethod.POST)
   public @ResponseBody
   String postStationStationId(@PathVariable("stationId") String stationId, @RequestBody PostStationModel model) throws Exception
   {
      MDC.put("tid", "|stationId:" + stationId);
      // The local insert runs first, and its result is checked only after the POP forwarding
      // below. This means the POPs are sent the request even when the local insert reported an
      // error.
      DBResultModel result = ConfigStationTable.instance().add(stationId, model.getDomainId(), model.getSipUsername(),
            model.getHa1(), model.getPassword(), model.getStationType(), model.getUri(), model.getNumber(),
            model.getCodecId(), model.getPrimaryRegion(), model.getBackupRegion());

      // The domain is looked up by the id in the request body, not in the stored row. The POST
      // request therefore decides whether the station is replicated.
      ConfigDomain domain = ConfigDomainTable.instance().get(model.getDomainId());
      if (ConfManager.instance().getDataCenterType() == 1)
      {
         if ((domain != null) && (domain.getType() == 1))
         {
            // Here the type is matched as the string in the request ("pstn" or "softphone").
            // Delete and connect compare the stored numeric type with Api.PSTN_VAL and
            // Api.SOFTPHONE_VAL. Any other string is stored locally and not forwarded.
            if (model.getStationType().equals("pstn"))
            {
               // Forward the POST request to the POP
               List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByStationUid(stationId);
               if (pops != null)
               {
                  for (int i = 0; i < pops.size(); i++)
                  {
                     // The target URL is built from the POP's frontend VIP, fixed port 8080 and
                     // context "/frontend", followed by the same path this request arrived on. The
                     // POP's copy of this controller therefore receives an identical POST.
                     String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend"
                           + StationController.STATION_PREFIX + "/" + stationId;
                     String view = FEManager.instance().sendRequest(HttpMethod.POST, url, model);
                     // A null reply or one containing "-ERR" counts as a failure. It is only
                     // logged, and the loop goes on to the next POP, so one failing POP does not
                     // stop the others.
                     if ((view == null) || (view.contains("-ERR")))
                     {
                        logger.warn("Error adding station in the POP [" + pops.get(i).getRegion() + "]");
                     }
                  }
               }
            }
            else if (model.getStationType().equals("softphone"))
            {
               if (logger.isDebugEnabled())
               {
                  logger.debug("StationId:" + stationId + " Primary region:" + model.getPrimaryRegion()
                        + " Backup region:" + model.getBackupRegion());
               }
               // The farm is resolved from the station id just inserted above. Its farm id limits
               // the region lookups below to POPs of that farm.
               ConfigFarm farm = ConfigFarmTable.instance().getByStationUid(stationId);
               ConfigPop pop = null;
               String url = null;
               /* Submit to primary region */
               if ((model.getPrimaryRegion() != null) && (!model.getPrimaryRegion().isEmpty()))
               {
                  // The primary and backup regions are handled on their own: each is skipped when
                  // null or empty, and nothing is sent when no POP of that farm matches. A station
                  // with both regions set is posted to two POPs.
                  pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), model.getPrimaryRegion());
                  if (pop != null)
                  {
                     url = "http://" + pop.getFeVip() + ":8080/frontend" + StationController.STATION_PREFIX + "/"
                           + stationId;
                     String view = FEManager.instance().sendRequest(HttpMethod.POST, url, model);
                     if ((view == null) || (view.contains("-ERR")))
                     {
                        logger.warn("Error adding station [" + stationId + "] in the POP [" + pop.getRegion() + "]");
                     }
                  }
               }
               /* Submit to backup region */
               if ((model.getBackupRegion() != null) && (!model.getBackupRegion().isEmpty()))
               {
                  pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), model.getBackupRegion());
                  if (pop != null)
                  {
                     url = "http://" + pop.getFeVip() + ":8080/frontend" + StationController.STATION_PREFIX + "/"
                           + stationId;
                     String view = FEManager.instance().sendRequest(HttpMethod.POST, url, model);
                     if ((view == null) || (view.contains("-ERR")))
                     {
                        logger.warn("Error adding station [" + stationId + "] in the POP [" + pop.getRegion() + "]");
                     }
                  }
               }
            }
         }
      }

      // The response depends only on the local insert: error code 0 gives 200 "SUCCESS", whatever
      // the POPs replied.
      if (result.getErrorCode() == 0)
      {
         return FEManager.instance()
               .parseJson(
                     new ResponseView(200, "Successfully added station",
                           "SUCCESS"));
      }
      else
      {
         // The 500 "ERROR" view below is returned only if thrw returns normally.
         exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Station add did not succeed at all locations");
      }
      return FEManager.instance()
            .parseJson(
                  new ResponseView(500, "Error adding the station",
                        "ERROR"));
   }

   /**
    * Handles DELETE of a station. The remote POPs are cleaned up before the local row is removed,
    * because the lookups need the stored type and regions.
    */
   @RequestMapping(value = StationController.STATION_PREFIX + "/{stationId:.+}", method = RequestMethod.DELETE)
   public @ResponseBody
   String deleteStationStationId(@PathVariable("stationId") String stationId) throws Exception
   {
      MDC.put("tid", "|stationId:" + stationId);
      // A missing id and an unknown station are handled the same way: throwExceptionModel is
      // called with status 404, then a 500 view carrying the id is returned if that call comes
      // back.
      if (stationId == null)
      {
         FEManager
               .instance()
               .throwExceptionModel(Level.WARN, 404, "StationDeleteCanNotFindStationId",
                     "Cannot find the station id in station delete api");
         ResponseView view = new ResponseView(500,
               "Error getting the station details for the stationId", stationId);
         return FEManager.instance().parseJson(view);

      }
      // The stored row supplies the domain, numeric type, regions and SIP username used below. The
      // local delete happens later, so all of these are still readable here.
      ConfigStation station = ConfigStationTable.instance().get(stationId);
      if (station == null)
      {
         FEManager.instance().throwExceptionModel(Level.WARN, 404,
               "StationDeleteCanNotFindStationId", "Cannot find the station in station delete api");
         ResponseView view = new ResponseView(500,
               "Error getting the station details for the stationId", stationId);
         return FEManager.instance().parseJson(view);

      }

      /* Delete from the POPs before deleting from the local table */
      ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(station.getDomainId());
      if (ConfManager.instance().getDataCenterType() == 1)
      {
         if ((domain != null) && (domain.getType() == 1))
         {
            /* PSTN station */
            if (station.getType() == Api.PSTN_VAL)
            {
               // Forward the DELETE request to the PSTN station's POP
               List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByStationUid(stationId);
               if (pops != null)
               {
                  for (int i = 0; i < pops.size(); i++)
                  {
                     String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend"
                           + StationController.STATION_PREFIX + "/" + stationId;
                     String view = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
                     // In this PSTN loop a null or blank reply is not logged; only a reply
                     // containing "-ERR" is. The softphone branches below log null replies too.
                     if ((StringUtils.isNotBlank(view)) && (view.contains("-ERR")))
                     {
                        logger.warn("Error deleting station in the POP [" + pops.get(i).getRegion() + "]");
                     }
                  }
               }
            }
            /* Softphone station */
            else if (station.getType() == Api.SOFTPHONE_VAL)
            {
               if (logger.isDebugEnabled())
               {
                  logger.debug("StationId:" + stationId + " Primary region:" + station.getPrimaryRegion()
                        + " Backup region:" + station.getBackupRegion());
               }
               // The farm and POP lookups mirror the add path, but use the regions saved on the
               // station row rather than a request body. DELETE requests are sent with a null
               // body.
               ConfigFarm farm = ConfigFarmTable.instance().getByStationUid(stationId);
               ConfigPop pop = null;
               String url = null;
               /* Send delete to primary region */
               if ((station.getPrimaryRegion() != null) && (!station.getPrimaryRegion().isEmpty()))
               {
                  pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), station.getPrimaryRegion());
                  if (pop != null)
                  {
                     url = "http://" + pop.getFeVip() + ":8080/frontend" + StationController.STATION_PREFIX + "/"
                           + stationId;
                     String view = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
                     if ((view == null) || (view.contains("-ERR")))
                     {
                        logger.warn("Error deleting station [" + stationId + "] in the POP [" + pop.getRegion() + "]");
                     }
                  }
               }
               /* Send delete to backup region */
               if ((station.getBackupRegion() != null) && (!station.getBackupRegion().isEmpty()))
               {
                  pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), station.getBackupRegion());
                  if (pop != null)
                  {
                     url = "http://" + pop.getFeVip() + ":8080/frontend" + StationController.STATION_PREFIX + "/"
                           + stationId;
                     String view = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
                     if ((view == null) || (view.contains("-ERR")))
                     {
                        logger.warn("Error deleting station [" + stationId + "] in the POP [" + pop.getRegion() + "]");
                     }
                  }
               }
            }
         }
      }

      // The local row is removed only after every forwarding attempt, whether or not those
      // attempts succeeded.
      DBResultModel result = ConfigStationTable.instance().delete(stationId);

      // On data-center type 0 the station's registration entries are also removed, keyed by the
      // SIP username as a decimal string. For example, 4711 becomes "4711". A SIP username of 0 is
      // treated as none, and the registration table is not touched.
      if (ConfManager.instance().getDataCenterType() == 0)
      {
         long sipUsername = station.getSipUsername();
         if (sipUsername != 0)
         {
            if (RegsTable.getInstance().delete(Long.toString(sipUsername)))
            {
               logger.debug("deleted registation entries for " + stationId);
            }
         }
      }

      // As in add, the returned status reflects only the local delete. The error string from the
      // table is passed to thrw together with the station id.
      if (result.getErrorCode() == 0)
      {
         return FEManager.instance()
               .parseJson(
                     new ResponseView(200, "Successfully deleted the station",
                           "SUCCESS"));
      }
      else
      {
         exception.thrw(ExceptionManager.NVOIP_DB_ERROR, result.getErrorString() + " [" + stationId + "]");
      }
      return FEManager.instance().parseJson(
            new ResponseView(500, "Error deleting the station",
                  "ERROR"));
   }

   /**
    * Returns the stored station as JSON by wrapping the row fetched with the extra true argument
    * in GetStationModel.
    */
   @RequestMapping(value = StationController.STATION_PREFIX + "/{stationId:.+}", method = RequestMethod.GET)
   public @ResponseBody
   String getStationStationId(@PathVariable("stationId") String stationId) throws Exception
   {
      MDC.put("tid", "|stationId:" + stationId);
      return FEManager.instance().parseJson(
            new GetStationModel(ConfigStationTable.instance().get(stationId, true)));
   }

   /**
    * Handles a connect event. The request body map is sent on to a POP as is, so the "proxy" and
    * "coreIp" entries added below must be removed after each failed attempt. Otherwise a later POP
    * or the local handler would receive values that belong to another POP.
    */
   @RequestMapping(value = StationController.STATION_PREFIX + "/{stationId:.+}/event/{eventId}/connect", method = RequestMethod.PUT)
   public @ResponseBody
   String connect(@PathVariable("stationId") String stationId, @PathVariable("eventId") String eventId,
         @RequestBody Map<String, String> data) throws Exception
   {

      // The start time is used for the debug timing lines. The elapsed nanoseconds are divided by
      // 1,000,000 with integer division, so 2,700,000 ns is logged as 2 ms.
      long startTime = System.nanoTime();
      MDC.put("tid", "|stationId:" + stationId);

      if (stationId == null)
      {
         FEManager
               .instance()
               .throwExceptionModel(Level.WARN, 404, "StationConnectCanNotFindStationId",
                     "Cannot find the station id in station connect api");
         ResponseView view = new ResponseView(500,
               "Error getting the station details for the stationId", stationId);
         return FEManager.instance().parseJson(view);

      }
      ConfigStation station = ConfigStationTable.instance().get(stationId);
      if (station == null)
      {
         FEManager.instance().throwExceptionModel(Level.WARN, 404,
               "StationConnectCanNotFindStationId", "Cannot find the station in station connect api");
         ResponseView view = new ResponseView(500,
               "Error getting the station details for the stationId", stationId);
         return FEManager.instance().parseJson(view);

      }

      ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(station.getDomainId());
      ConfigPop pop = null;
      /* PSTN station */
      if (station.getType() == Api.PSTN_VAL)
      {
         if (ConfManager.instance().getDataCenterType() == 1)
         {
            // PSTN forwarding is tried only on data-center type 1, with a domain of type 1, and a
            // providerIp that is non-empty and not the string "0". In every other case the PSTN
            // connect falls through to local handling at the end.
            if ((domain != null) && (domain.getType() == 1)
                  && ((data.get("providerIp") != null) && (!data.get("providerIp").isEmpty())
                        && (!data.get("providerIp").contentEquals("0"))))
            {
               /* Find the POP based on the given outbound proxy (providerIp param) */
               String[] array = data.get("providerIp").split(",");
               // providerIp may hold several comma-separated outbound proxies, tried in order. For
               // "a,b", a POP is looked up for "a" and the request is forwarded there; if that
               // reply is not 200, "b" is tried. The first 200 reply is returned.
               for (String providerIp : array)
               {
                  pop = ConfigPopTable.instance().getByOutboundProxy(providerIp);
                  if (pop != null)
                  {
                     data.put("proxy", pop.getOutboundProxy());
                     data.put("coreIp", pop.getCoreVip());
                     /* Forward connect request to this POP */
                     ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(),
                           pop.getRegion(), stationId, data);
                     // Only code 200 is success. Any other code, like a proxy with no matching
                     // POP, leads to the warning and cleanup below before the next entry is tried.
                     if (view.getHttpResponseCode() == 200)
                     {
                        return FEManager.instance().parseJson(view);
                     }
                  }
                  logger
                        .warn("Error locating/forwarding PSTN connect request to the POP based on providerIp: ["
                              + providerIp + "]");
                  // If every entry fails, execution leaves this branch and the connect is handled
                  // locally with the original data, because these keys were removed.
                  data.remove("proxy");
                  data.remove("coreIp");
               }
            }
         }
      }
      /* Softphone station */
      else if (station.getType() == Api.SOFTPHONE_VAL)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("StationId:" + stationId + " Primary region:" + station.getPrimaryRegion() + " Backup region:"
                  + station.getBackupRegion());
         }
         // The farm's region is what decides whether this frontend itself serves the softphone.
         ConfigFarm farm = ConfigFarmTable.instance().getByStationUid(stationId);
         if (logger.isDebugEnabled())
         {
            logger.debug("farm region:" + farm.getRegion());
         }

         /* Local station? */
         if ((ConfManager.instance().getDataCenterType() == 0)
               || farm.getRegion().equals(station.getPrimaryRegion()))
         {
            /* Single data center, or the station's primary region is the farm's region */
            StationConnectModel model = new StationConnectModel(stationId, eventId);
            ResponseView view = (ResponseView) model.getView(data);
            long endTime = System.nanoTime();
            if (logger.isDebugEnabled())
            {
               logger.debug("connect API took time in ms:" + ((endTime - startTime) / 1000000));
            }
            return FEManager.instance().parseJson(view);
         }
         else
         {
            /* Forward to the station's primary region, then fall back to its backup region */
            if ((ConfManager.instance().getDataCenterType() == 1) && (domain != null) && (domain.getType() == 1)
                  && (station.getPrimaryRegion() != null) && (!station.getPrimaryRegion().isEmpty()))
            {
               // The station's primary region name, not the POP's own region field, is passed to
               // forwardRequestToPop.
               pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), station.getPrimaryRegion());
               if (pop != null)
               {
                  data.put("coreIp", pop.getCoreVip());
                  data.put("proxy", pop.getOutboundProxy());
                  ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(),
                        station.getPrimaryRegion(), stationId, data);
                  if (view.getHttpResponseCode() == 200)
                  {
                     return FEManager.instance().parseJson(view);
                  }
               }
               // These keys are cleared whether the primary POP was missing or replied with a code
               // other than 200, so the backup attempt starts from the caller's original data.
               data.remove("coreIp");
               data.remove("proxy");
            }
            /* Submit to station's backup region */
            if ((station.getBackupRegion() != null) && (!station.getBackupRegion().isEmpty()))
            {
               // If the backup region equals the farm's region, this frontend answers locally
               // instead of forwarding.
               if ((ConfManager.instance().getDataCenterType() == 0)
                     || farm.getRegion().contentEquals(station.getBackupRegion()))
               {
                  /* Station's backup region is the same as the farm's region */
                  StationConnectModel model = new StationConnectModel(stationId, eventId);
                  ResponseView view = (ResponseView) model.getView(data);
                  long endTime = System.nanoTime();
                  if (logger.isDebugEnabled())
                  {
                     logger.debug("connect API took time in ms:" + ((endTime - startTime) / 1000000));
                  }
                  return FEManager.instance().parseJson(view);
               }
               else
               /* Forward connect to backup region */
               {
                  if (ConfManager.instance().getDataCenterType() == 1)
                  {
                     if ((domain != null) && (domain.getType() == 1))
                     {
                        // Forwarding to the backup POP needs the same type-1 data center and
                        // type-1 domain as the primary attempt, checked again here on their own.
                        pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), station.getBackupRegion());
                        if (pop != null)
                        {
                           data.put("coreIp", pop.getCoreVip());
                           data.put("proxy", pop.getOutboundProxy());
                           ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT,
                                 pop.getFeVip(), station.getBackupRegion(), stationId, data);
                           if (view.getHttpResponseCode() == 200)
                           {
                              return FEManager.instance().parseJson(view);
                           }
                           data.remove("coreIp");
                           data.remove("proxy");
                        }
                     }
                  }
               }
            }
            // Control reaches this point when no primary or backup attempt returned 200, including
            // when neither region is set. The warning and the error model name both regions.
            logger.warn("Error forwarding connect request to Station's primary and backup regions: ["
                  + station.getPrimaryRegion() + "],[" + station.getBackupRegion() + "]");
            FEManager.instance().throwExceptionModel(Level.WARN, 500,
                  "Error forwarding connect request to Station's primary and backup regions: ["
                        + station.getPrimaryRegion() + "],[" + station.getBackupRegion() + "]", "Error");
            ResponseView view = new ResponseView(500,
                  "connect request failed at Station's primary and backup regions ", stationId);
            return FEManager.instance().parseJson(view);
         }

      }
      // This is the local connect path. It serves PSTN stations that were not forwarded or whose
      // every forward failed, and stations whose type is neither PSTN nor softphone.
      StationConnectModel model = new StationConnectModel(stationId, eventId);
      ResponseView view = (ResponseView) model.getView(data);
      long endTime = System.nanoTime();
      if (logger.isDebugEnabled())
      {
         logger.debug("connect API took time in ms:" + ((endTime - startTime) / 1000000));
      }
      return FEManager.instance().parseJson(view);

   }

   /**
    * Starts monitoring of toStationId from stationId for the given event and type. The work is
    * done entirely by StationMonitorModel on this frontend, with no POP forwarding.
    */
   @RequestMapping(value = StationController.STATION_PREFIX
         + "/{stationId:.+}/event/{eventId}/monitor/{toStationId}/type/{type}", method = RequestMethod.PUT)
   public @ResponseBody
   String monitor(@PathVariable("stationId") String stationId, @PathVariable("eventId") String eventId,
         @PathVariable("toStationId") String toStationId, @PathVariable("type") String type) throws Exception
   {

      long startTime = System.nanoTime();
      MDC.put("tid", "|stationId:" + stationId);
      // All four path values are handed to the model unchecked. Its getView result is cast to
      // ResponseView before being turned into JSON.
      StationMonitorModel model = new StationMonitorModel(stationId, eventId, toStationId, type);
      ResponseView view = (ResponseView) model.getView();
      long endTime = System.nanoTime();
      if (logger.isDebugEnabled())
      {
         logger.debug("monitor API took time in ms:" + ((endTime - startTime) / 1000000));
      }
      return FEManager.instance().parseJson(view);
   }

   /**
    * Stops monitoring toStationId for the event. This is the local-only counterpart of monitor,
    * with no type segment in the path.
    */
   @RequestMapping(value = StationController.STATION_PREFIX + "/{stationId:.+}/event/{eventId}/stopMonitor/{toStationId}", method = RequestMethod.PUT)
   public @ResponseBody
   String stopMonitor(@PathVariable("stationId") String stationId, @PathVariable("eventId") String eventId,
         @PathVariable("toStationId") String toStationId) throws Exception
   {

      long startTime = System.nanoTime();
      MDC.put("tid", "|stationId:" + stationId);
      // The elapsed time is measured around the model's getView call and logged only when debug is
      // enabled.
      StationStopMonitorModel model = new StationStopMonitorModel(stationId, eventId, toStationId);
      ResponseView view = (ResponseView) model.getView();
      long endTime = System.nanoTime();
      if (logger.isDebugEnabled())
      {
         logger.debug("stopMonitor API took time in ms:" + ((endTime - startTime) / 1000000));
      }
      return FEManager.instance().parseJson(view);
   }
}
