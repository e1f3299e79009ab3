package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.manager.ExceptionManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ConfigSoundTable. A sound belongs to a domain through the numeric domainId; the API names
 * sounds and domains by their uids. type says what the sound is played for.
 */
public class ConfigSoundTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigSoundTable.class);

	/** The type of the sound played when the called party is not available. */
	private static final String NOT_AVAILABLE = "notAvailable";

	/**
	 * volatile stops another thread from seeing the reference before the constructor has finished
	 * in the double-checked instance().
	 */
	private static volatile ConfigSoundTable configSoundTable = null;

	private ConfigSoundTable() {}

	public static ConfigSoundTable instance() {
		if (configSoundTable == null) {
			synchronized(ConfigSoundTable.class) {
				if (configSoundTable == null) {
					configSoundTable = new ConfigSoundTable();
				}
			}
		}
		return configSoundTable;
	}

	/**
	 * Adds the not-available sound of a domain. An unknown domain uid gives an error result and no
	 * row.
	 *
	 * @param domainUid the domain uid
	 * @param soundUid the sound uid
	 * @param path the sound file path
	 * @return the DB result model
	 */
	public DBResultModel addNotAvailableSound(
		String domainUid,
		String soundUid,
		String path
	)
	{
		if ( logger.isDebugEnabled() ) {
			logger.debug("ConfigSoundTable addNotAvailableSound [domainUid=" + domainUid + "][soundUid=" + soundUid + "][path=" + path + "] ");
		}
		ConfigDomain domainRow = ConfigDomainTable.instance().get(domainUid);
		if(domainRow == null) {
			return new DBResultModel(ExceptionManager.NVOIP_DOMAIN_DOES_NOT_EXISTS, "The domain [" + domainUid + "] does not exist");
		}
		String query = "INSERT INTO ConfigSound (soundUid, domainId, type, path) VALUES (?,?,?,?);";
		Object[] params = new Object[] {
			soundUid,
			domainRow.getDomainId(),
			NOT_AVAILABLE,
			path
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/* Update the sound file path */
	public DBResultModel update(
		String soundUid,
		String path
	)
	{
		String query = "UPDATE ConfigSound SET path=? WHERE soundUid=?";
		Object[] params = new Object[] {
			path,
			soundUid
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/* Delete the sound */
	public DBResultModel delete(
		String soundUid
	)
	{
		String query = "DELETE FROM ConfigSound WHERE soundUid=?";
		Object[] params = new Object[] {
			soundUid
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * The sound with the names the API uses (soundId, domainId as the domain uid, type, path), or
	 * null when there is none.
	 */
	public Map<String, Object> get(
		String soundUid
	)
	{
		String query = "SELECT s.soundUid AS soundId, d.domainUid AS domainId, s.type, s.path FROM ConfigSound s "
				+ "LEFT JOIN ConfigDomain d ON d.domainId = s.domainId WHERE s.soundUid=?;";
		Object[] params = new Object[] {
			soundUid
		};
		return DBMysqlManager.instance().mysqlExecSelectMap(query, params);
	}
}
