/*
 * Stores and evaluates feature switches in the ConfigFeature table through a lazily created
 * singleton that passes SQL and bound parameters to DBMysqlManager. Writes accept only ten known
 * feature names and a status from 0 to 3. A name containing TOALL is a global rule that must come
 * without a domain and is stored under domainUid "0"; any other name needs a domain.
 * isFeatureEnabled reads every row whose name starts with the given feature, so a base name and
 * its TOALL twin are weighed together.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFeatureTable {
    private static final Logger logger = LoggerFactory.getLogger(ConfigFeatureTable.class);
    /**
     * volatile makes a thread that sees a non-null value in getInstance's unlocked first check
     * also see a fully built object.
     */
    private static volatile ConfigFeatureTable featureTable = null;

    private ConfigFeatureTable() {
    }

    /**
     * An exact, case-sensitive match against the fixed list; add and update check for null first,
     * because a null here would throw.
     */
    private boolean isValidFeature(String feature){
    	if ((feature.contentEquals("INVITE_WITH_REPLACES")) ||
    		(feature.contentEquals("INVITE_WITH_REPLACES_TOALL")) ||
    		(feature.contentEquals("PROXY_FOR_AGENT_CONNECT")) ||
    		(feature.contentEquals("PROXY_FOR_AGENT_CONNECT_TOALL")) ||
    		(feature.contentEquals("MULTIPLE_SBC_FOR_OUTBOUND")) ||
    		(feature.contentEquals("MULTIPLE_SBC_FOR_OUTBOUND_TOALL")) ||
                (feature.contentEquals("NO_COMFORTNOISE_ON_CONFERENCE")) ||
            (feature.contentEquals("NO_COMFORTNOISE_ON_CONFERENCE_TOALL")) ||
            (feature.contentEquals("JB_ON_BRIDGE_FOR_STATION")) ||
            (feature.contentEquals("JB_ON_BRIDGE_FOR_STATION_TOALL")))
    		return true;
    	else
    		return false;
    }
    
    private boolean isValidFeatureStatus(int featureStatus){
    	if ((featureStatus < 0) || (featureStatus > 3))
    		return false;
    	else
    	    return true;	
    }
    
  public  static ConfigFeatureTable getInstance() {
        if (featureTable == null) {

            synchronized (ConfigFeatureTable.class) {

                if (featureTable == null) {
                    featureTable = new ConfigFeatureTable();
                }
            }
        }
        return featureTable;
    }

    /**
     * Returns null without touching the database when the name or status is invalid, or when a
     * TOALL name comes with a domain or a plain name comes without one.
     */
    public DBResultModel add(String domainUid,String feature,int featureStatus) {

    	if ((feature == null) ||  (feature.isEmpty()) || !(isValidFeature(feature)) || !(isValidFeatureStatus(featureStatus))) {
    		logger.warn("ConfigFeatureTable add INVALID params");
    		return null;
    	}else if ((feature.contains("TOALL")) && (domainUid != null)){
    		logger.warn("ConfigFeatureTable add INVALID params");
    		return null;
       }else if (!(feature.contains("TOALL")) && (domainUid == null)){
           logger.warn("ConfigFeatureTable add INVALID params");
           return null;
    }else {
        if (logger.isDebugEnabled())
               logger.debug("ConfigFeatureTable add domainUid:" + domainUid + ", ConfigFeatureTable add feature:" + feature+ ", ConfigFeatureTable add featureStatus:" + featureStatus);


        String query =null;
        Object[] params = new Object[3];
        int i = 0;
        if ((domainUid != null)){
        query = "INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES (?,?,?);";
        params[i++] = domainUid;
        params[i++] = feature;
        params[i++] = featureStatus;
        }else{
        // Global rows take the literal domainUid "0", which update and isFeatureEnabled rely on to
        // find them again.
        query = "INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES (?, ?,?);";
        params[i++] = "0";
        params[i++]=feature;
        params[i++]=featureStatus;
        }

        Object[] final_params = new Object[i];
        System.arraycopy(params, 0, final_params, 0, i);

        return DBMysqlManager.instance().mysqlExecute(query, final_params);
    }
    }

     /**
      * Uses the same validation as add and changes only featureStatus; a global rule is located
      * through domainUid "0".
      */
     public DBResultModel update(String domainUid,String feature,int featureStatus) {

		if ((feature == null) ||  (feature.isEmpty()) || !(isValidFeature(feature)) || !(isValidFeatureStatus(featureStatus))) {
			logger.info("ConfigFeatureTable update INVALID params");
			return null;
		}else if ((feature.contains("TOALL")) && (domainUid != null)){
				logger.warn("ConfigFeatureTable update INVALID params");
				return null;
        }else if (!(feature.contains("TOALL")) && (domainUid == null)){
            logger.warn("ConfigFeatureTable update INVALID params");
            return null;
        }else {	   
			  if (domainUid != null ){
					String query = "UPDATE ConfigFeature SET featureStatus=? WHERE feature=? AND domainUid=?";
			
					Object[] params = {featureStatus, feature,domainUid};
			
					return DBMysqlManager.instance().mysqlExecute(query, params);
        	   }else{
					   String query = "UPDATE ConfigFeature SET featureStatus=? WHERE feature=? AND domainUid=?";

					   Object[] params = { featureStatus, feature,"0"};

					   return DBMysqlManager.instance().mysqlExecute(query, params);
				   }
		}
	}

	
public DBResultModel deleteAll(String featureName){
	
		if (featureName == null ||  (featureName.isEmpty()))
			return null;
		else {	
			String query = "DELETE FROM ConfigFeature WHERE feature LIKE ?";
		
			// The trailing % makes this a prefix match, so "INVITE_WITH_REPLACES" deletes both
			// that name's rows for every domain and its _TOALL global row.
			Object[] params = {(featureName + "%")};
		
			return DBMysqlManager.instance().mysqlExecute(query, params);
		}	
}


	/**
	 * A blank or null domainUid widens the check to the feature in any domain; a non-null row from
	 * the select counts as existing.
	 */
	public boolean exists(String domainUid,String feature){

		RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();
		if ((domainUid != null) && (!domainUid.isEmpty())) {
		String query = "SELECT * FROM ConfigFeature WHERE feature=? AND domainUid=?;";
		Object[] params = {feature,domainUid};

		ConfigFeature row = DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if (row != null) {
			return true;
			}
		} else {
			String query = "SELECT * FROM ConfigFeature WHERE feature=?;";
			Object[] params = { feature };

			ConfigFeature row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
			if (row != null) {
				return true;
			}
		}
		return false;
     }
	

	public boolean isFeatureEnabled(String domainUid,String feature){
		
		String query = "SELECT * FROM ConfigFeature WHERE feature LIKE ?;";
		Object[] params = {(feature + "%")};

		RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();
		List<ConfigFeature> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper,true);
		
		if (list != null && !list.isEmpty()) {
			boolean toall= false;
        	int todomain = 0; // 0- no rule, 1-type1, 2-type2
        	for (int i = 0; i < list.size(); i++ ) {
        		if(StringUtils.isNotBlank(domainUid)){
        			if (list.get(i).getDomainUid().contentEquals(domainUid) && list.get(i).getFeatureStatus() == 0)
	         			todomain  = 1;
        			if (list.get(i).getDomainUid().contentEquals(domainUid) && list.get(i).getFeatureStatus() == 1)
        				todomain  = 2;
        		}

        		if (list.get(i).getFeature().contains("TOALL")&& list.get(i).getFeatureStatus() == 2) {
                    toall  =  true;
                }
        	}
        	
        	// A global rule applies only when the domain has no row of its own with status 0 or 1.
        	if (todomain == 0 && toall) {
        		return true;
        	}
        	else if (todomain == 2) {
        		return true;
        	}
        	return false;
        
        }else 
		   logger.warn("getByFeatureName: No row found in DB for the feature:" + feature);
		// When no row matches the prefix at all, the feature is treated as enabled.
		return true;
		
	}
		
}
