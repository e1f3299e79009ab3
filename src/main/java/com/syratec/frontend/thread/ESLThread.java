/*
 * Runs FreeSWITCH event-socket commands off the calling thread. A constructor stores either one
 * command or an ordered list, plus the target host and a vars map. run() connects, sends the
 * commands and closes the connection. The creating thread's logging context is carried into run(),
 * and connection failures go to the shared exception manager rather than being propagated.
 */
package com.syratec.frontend.thread;

import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.ExceptionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.freeswitch.esl.client.inbound.Client;
import org.freeswitch.esl.client.inbound.InboundConnectionFailure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ESLThread implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(ESLThread.class);
	private static final ExceptionManager exception = ExceptionManager.instance();
	/**
	 * Field initializers run in the constructing thread, so this captures the caller's MDC, not
	 * that of the thread that later executes run().
	 */
	private Map<String, String> mdc = MDC.getCopyOfContextMap();
	
	private String command = null;
	private String ipv4 = null;
	private List<String> commandLines;
	private Map<String, Object> vars;
	
	public ESLThread(String cmd, String ipv4,Map<String, Object> vars) {
		this.command = cmd;
		this.ipv4 = ipv4;
		logger.info("command:"+command);
		this.vars = vars;
	}
	
	public ESLThread(List<String> commandLines, String ipv4, Map<String, Object> vars) {
		super();
		this.commandLines = commandLines;
		this.ipv4 = ipv4;
		this.vars = vars;
		// Left null so run() takes the list branch.
		this.command = null;
	}
	
	public Map<String, Object> getVars() {
		return this.vars;
	}
	
	public void run() {
		MDC.setContextMap(mdc);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		logger.info("ESLThread command [("+this.ipv4+":"+8021+")"+ this.command + "]");
		Client client = new Client();
		try {
			logger.info("Trying to connect to ESL server [("+this.ipv4+":"+8021+")");
			// FreeSWITCH event socket on port 8021, with the password of frontend.freeswitch.eslPassword
			// and a 2-second connect timeout.
			client.connect(this.ipv4, 8021, ConfManager.instance().getEslPassword(), 2);
			// The single-command form is checked first; replies from the server are not kept.
			if (this.command != null) {
				Date now = new Date();
				String strDate = sdf.format(now);
				logger.info("Trying to send command async [" + this.command + "] to ESL server at:"
						+ strDate);
				client.sendSyncApiCommand(this.command, null);
			} else if (!commandLines.isEmpty()) {
				// Lines go out one after another in list order over the same connection, each sent
				// only after the previous call returns.
				for (String line : commandLines) {
					Date now = new Date();
					String strDate = sdf.format(now);
					logger.info("Trying to send command async [" + line + "] to ESL server at:"
							+ strDate);
					client.sendSyncApiCommand(line, null);
				}

			}
		}
		catch (InboundConnectionFailure e) {
			e.printStackTrace();
			exception.thrw(ExceptionManager.NVOIP_UTIL_FSCLI_CONNECTION_ERROR, "Could not send command to fs cli ");
		}
		finally {
			// Closed however the commands end; a client that never connected has nothing to close.
			if (client.canSend()) {
				client.close();
			}
		}
	}
	public String toString() {
		return "";
		
	}

}
