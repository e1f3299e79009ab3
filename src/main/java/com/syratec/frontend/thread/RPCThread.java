/*
 * Sends a batch of command lines to one server as HTTP GET requests, either on a worker thread or
 * by a direct call to exec. The constructor captures the caller's MDC logging context, and exec
 * restores it so that log lines keep the request's context. Each line is turned into a web API URL
 * by FEManager and sent with the given Retry; run calls exec and discards its result.
 */
package com.syratec.frontend.thread;

import com.syratec.frontend.common.Retry;
import com.syratec.frontend.manager.FEManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RPCThread implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(RPCThread.class);
	private Map<String, String> mdc;
	private List<String> commandLines;
	private String ipv4;
	private Map<String, Object> vars;
	private Retry retry;

	public RPCThread(List<String> commandLines, String ipv4, Map<String, Object> vars, Retry retry) {
		// This is read on the constructing thread, because MDC is per-thread and the worker thread
		// starts without it.
		this.mdc = MDC.getCopyOfContextMap();
		this.commandLines = commandLines;
		this.ipv4 = ipv4;
		this.vars = vars;
		this.retry = retry;
	}

	public Map<String,Object> getVars() {
		return vars;
	}

	public String exec() {
		String url = null;
		MDC.setContextMap(mdc);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		if (commandLines != null && !commandLines.isEmpty()) {
			String ret = null;
			for (String line : commandLines) {
				// A line for which commandToWebAPI returns null is skipped and nothing is sent for
				// it.
				if ((url = FEManager.instance().commandToWebAPI(ipv4, line)) != null) {
					Date now = new Date();
					String strDate = sdf.format(now);
					logger.debug("Trying to send command [" + url + "] to FS server at:" + strDate);
						ret = FEManager.instance().sendGet(url, retry);
				}

			}
			// Only the response of the last line actually sent is returned; if no line produced a
			// URL, the result is null.
			return ret;
		}

		logger.warn("The command and command lines are empty ");
		return null;
	}

	@Override
	public void run() {

		exec();

	}

	@Override
	public String toString() {
		return "";
	}
}
