/*
 * Builds a read view of a domain from a ConfigDomain record. The constructor copies the domain
 * uid, name and URL directly, then asks ConfigFarmTable to turn the record's farm id into a farm
 * uid. It also asks ConfigUserTable for the domain's users, keyed by the domain uid. The setters
 * then let callers overwrite any of these values.
 */
package com.syratec.frontend.model.domain;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.db.tables.ConfigUserTable;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.model.user.GetUserModel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDomainModel {

	private final static Logger logger = LoggerFactory.getLogger(GetDomainModel.class);
	private final static ExceptionManager exception = ExceptionManager.instance();

    private String domainId;
    private String farmId;
    private String name;
    private String vccUrl;
    private List<GetUserModel> users;

    /**
     * Leaves every field null, unlike the other constructor, which fills all of them from the
     * record.
     */
    public GetDomainModel(){}
    public GetDomainModel(ConfigDomain configDomain){

    	logger.debug("Get domain model initialized ");
    	//if the domain object is empty, the get model will throw an exception.
    	if(configDomain == null)exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_UID_NOT_FOUND, "The domain is empty in trying to get domain ");
    	
        this.domainId = configDomain.getDomainUid();
        // farmId holds the farm uid returned by the table lookup, not the record's raw farm id.
        this.farmId = ConfigFarmTable.instance().getFarmUid(configDomain.getFarmId());
        this.name = configDomain.getName();
        this.vccUrl = configDomain.getVccUrl();
        // Users are looked up by the domain uid read above, so this domain model embeds one
        // GetUserModel per user that the table returns.
        this.users = ConfigUserTable.instance().getUsersDomainModel(configDomain.getDomainUid());
    }

    public void setDomainId(String domainId){
        this.domainId = domainId;
    }
    public String getDomainId(){
        return this.domainId;
    }
    public void setFarmId(String farmId){
        this.farmId = farmId;
    }
    public String getFarmId(){
        return this.farmId;
    }
    /**
     * setName and getDomainName share the name field even though their names differ.
     */
    public void setName(String domainName){
        this.name = domainName;
    }
    public String getDomainName(){
        return this.name;
    }
    public void setVccUrl(String vccUrl){
        this.vccUrl = vccUrl;
    }
    public String getVccUrl(){
        return this.vccUrl;
    }
    public void setUsers(List<GetUserModel> users){
        this.users = users;
    }
    public List<GetUserModel> getUsers(){
        return this.users;
    }
}
