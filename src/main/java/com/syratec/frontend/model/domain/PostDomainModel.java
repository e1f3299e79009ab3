/*
 * Carries a domain as submitted by a client, marked @XmlRootElement so JAXB can bind it. After
 * binding, validate passes the domain uid, farm uid, name and global flag through DomainValidation
 * and FarmValidation and stores whatever value each returns. The vccUrl field is carried as given.
 */
package com.syratec.frontend.model.domain;

import com.syratec.frontend.validation.DomainValidation;
import com.syratec.frontend.validation.FarmValidation;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PostDomainModel {

    private String domainId;
    private String farmId;
    private String domainName;
    private String vccUrl;
    private String global;

    /**
     * Only this no-arg constructor sets the default, so a payload without a global value ends up
     * with "0".
     */
    public PostDomainModel(){
    	
    	//Setting global as "0" by default
    	global="0";
    
    }

    /**
     * The argument order starts with farmId, which differs from the field order.
     */
    public PostDomainModel(String farmId, String domainId, String domainName,String vccUrl, String global){
        this.domainId = domainId;
        this.farmId = farmId;
        this.domainName = domainName;
        this.vccUrl = vccUrl;
        this.global = global;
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
    public void setDomainName(String domainName){
        this.domainName = domainName;
    }
    public String getDomainName(){
        return this.domainName;
    }
    public void setVccUrl(String vccUrl){
        this.vccUrl = vccUrl;
    }
    public String getVccUrl(){
        return this.vccUrl;
    }
    public void setGlobal(String global){
        this.global = global;

    }
    public String getGlobal(){
        return this.global;
    }

    /**
     * Each field is replaced by the validator's return value, so the stored values may differ from
     * the submitted ones. The two false flags are passed unchanged to the uid validators.
     */
    public void validate() {
        this.domainId = DomainValidation.instance().validateDomainUid(this.domainId, false, false);
        this.farmId = FarmValidation.instance().validateFarmUid(this.farmId, false, false);
        this.domainName = DomainValidation.instance().validateDomainName(this.domainName);
        this.global = DomainValidation.instance().validateType(this.global);

    }

    /**
     * Renders every field as a bracketed pair, e.g.
     * [domainId=d1][farmId=f1]…[global=0][vvcUrl=null] when the URL is unset.
     */
    @Override
    public String toString() {
        return "[domainId=" + getDomainId() + "][farmId=" + getFarmId() + "][DomainName=" + getDomainName()
        	+ "][global="+ getGlobal()+ "][vvcUrl="+getVccUrl()+"]";
    }
}
