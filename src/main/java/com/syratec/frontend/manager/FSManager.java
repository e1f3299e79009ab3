/*
 * Sends FreeSWITCH API commands to a server address and builds inline dialplan strings for speech
 * recognition, text-to-speech and file playback. Commands travel by one of three routes: RPCThread
 * workers (run inline or on a shared pool), an XML-RPC POST, or an HTTP GET whose URL FEManager
 * builds. checkChannelStatus polls uuid_getvar until a channel reaches a wanted application, and
 * unbridge uses it to park channels one after another. The dialplan builders join app:argument
 * pairs with commas and escape each argument.
 */
package com.syratec.frontend.manager;

import com.syratec.frontend.common.Retry;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.thread.RPCThread;

import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FSManager {
	private static final Logger logger = LoggerFactory.getLogger(FSManager.class);
	/**
	 * Static, so one cached pool, which creates threads as needed, serves the asynchronous
	 * runCommands calls of every FSManager.
	 */
	private static ExecutorService executorService = Executors.newCachedThreadPool();
	
	/**
	 * Poll limit that checkChannelStatus uses in place of the configured retry count when maxCount
	 * is true.
	 */
	int MAX_FREESWITCH_RETRY = 50;
	
	@PreDestroy
	public void preDestroy() {
	}

	public String runFSThread(String command, String dst, HashMap<String, Object> vars, boolean isThread, Retry retry) {
		logger.debug("command [" + command + "] destination [" + dst + "] is thread["+ isThread+ "] retry [" + retry +"]");
		List<String> commandLines = new ArrayList<String>();
		commandLines.add(command);
		return runCommands(commandLines, dst, vars, isThread, retry);
	}

	public String runFSThread(String command, String dst, HashMap<String, Object> vars, boolean isThread) {
		return runFSThread(command, dst, vars, isThread, Retry.RETRY);
	}

	public String runCommands(List<String> commandLines, String dst, HashMap<String, Object> vars,
			boolean isThread, Retry retry) {
		// With isThread true the worker is queued and null is returned at once, so the caller
		// never gets the output. Otherwise exec runs on the calling thread and its result is
		// returned.
		RPCThread worker = new RPCThread(commandLines, dst, vars, retry);
		if (isThread) {
			executorService.execute(worker);
		} else {
			return worker.exec();
		}
		return null;
	}

	public String runFSThreadMultiLine(List<String> commandLines, String dst,
			HashMap<String, Object> vars) {
		logger.debug("runFSThreadMultiLine destination [" + dst + "] ");
		return runCommands(commandLines, dst, vars, false, Retry.RETRY);
	}
	

	public String sendXmlRpc(String command, String dst) {
		logger.debug("sendXmlRpc: [" + dst + "] [" + command + "]");
		
		// Splits at the first space into the API name and its arguments. A command without a space
		// has no arguments and sends an empty string.
		String split[]= command.split(" ",2);
		
		/* Build a URL out of the arguments */
		String destination = String.format("http://%s:%d/RPC2", dst, ConfManager.instance().getFreeSWITCHConnectionPort());
		
		/* XML-RPC call with the command arguments in a CDATA section */

		String data_body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<methodCall>" +
			"<methodName>freeswitch.api</methodName>" +
			"<params>" + 
			"<param><value>%s</value></param>" +
			"<param><value><string><![CDATA[%s]]></string></value></param>" +
			"</params>" +
			"</methodCall>");
		
		/* CDATA cannot contain "]]>", so split it across two CDATA sections */
		String escaped = split.length > 1 ? split[1].replace("]]>", "]]]]><![CDATA[>") : "";
		
		String body = String.format(data_body, split[0], escaped);		

		logger.info("sendXmlRpc: [" + dst + "] [" + split[0] + "] [" + "XML Data" + "]");
		URI url = URI.create(destination);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_XML);
		
		// Encoded as UTF-8 to match the encoding declared in the XML prolog.
		byte[] binaryBody = body.getBytes(StandardCharsets.UTF_8);		
		
		HttpEntity<byte[]> request = new HttpEntity<byte[]>(binaryBody, headers);
		return FEManager.instance().sendHttp(url, HttpMethod.POST, request, String.class);
	}	

	/**
	 * Sends by HTTP GET rather than XML-RPC. If FEManager builds no URL from the destination and
	 * command, nothing is sent and null is returned.
	 */
	public String send(String command, String dst) {
		logger.debug("Sending to  [" + dst + "] RPC [" + command + "]");
		String url = FEManager.instance().commandToWebAPI(dst, command);
		if (url == null) {
			logger.warn("Could not send command because the url is empty ");
			return null;
		}

		return FEManager.instance().sendGet(url);
	}

	/**
	 * Runs synchronously and returns the raw reply, which checkChannelStatus compares with a
	 * wanted state or searches for No such channel.
	 */
	public String getChannelStatus(String uuid, String ipv4) {
		String command = "uuid_getvar " + uuid + " current_application";
		String response = runFSThread(command, ipv4, null, false);
		if (response == null) {
			logger.warn("Could not find any channels ");
			return null;
		}
		logger.debug("The channel info for uuid [" + uuid + "] is [" + response + "] ");
		return response;
	}

	/**
	 * Sleeps before every check, so the first poll comes one timeout after the call. With maxCount
	 * and a 200 ms timeout the wait is at most 50 × 200 = 10000 ms. Returns true on an exact state
	 * match and false at once when the channel no longer exists or the thread is interrupted.
	 */
	public boolean checkChannelStatus(String uuid, String state, String cmd, String ipv4, boolean maxCount) {
		String application;
		int i;
		int retryCount = ConfManager.instance().getFreeswitchMaxRetry();
		if (maxCount) {
			retryCount = MAX_FREESWITCH_RETRY;
		}

		int timeout = ConfManager.instance().getFreeswitchRetryTimeout();

		for (i = 0; i < retryCount; i++) {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return false;
			}

			application = getChannelStatus(uuid, ipv4);

			// Only an exact, case-sensitive match counts as reaching the state.
			if (application != null && application.equals(state)) {
				return true;
			}
			// A null reply ends the loop in neither direction. After each miss cmd is sent again,
			// so with maxCount a command can be resent up to 50 times on top of the caller's own
			// send.
			if (application != null && application.contains("No such channel")) {
				return false;
			}
			logger.debug("Application is still not in " + state + " state trying to check again [" + i + "] ");
			// try the command again
			if (cmd != null)
				send(cmd, ipv4);
		}
		
		return false;
	}


	public void unbridge(StateDialog dialog) {
		// When the bridge uuid equals a non-empty HA uuid, only the dialog's own channel is
		// parked. Otherwise the own channel is parked first and the bridged channel second, and
		// each waits up to the 50-poll limit before the next step.
		if((dialog.getBridgeUuid() != null) && (dialog.getHaUuid() != null) 
				&& (!dialog.getHaUuid().isEmpty()) && (dialog.getBridgeUuid().contentEquals(dialog.getHaUuid()))) {
				
				String cmd = "uuid_transfer " + dialog.getUuid() + " park inline";
				send(cmd, dialog.getIpv4());
				checkChannelStatus(dialog.getUuid(), "park", cmd, dialog.getIpv4(), true);
		}
		else {
			String cmd = "uuid_transfer " + dialog.getUuid() + " park inline";
			send(cmd, dialog.getIpv4());
			checkChannelStatus(dialog.getUuid(), "park", cmd, dialog.getIpv4(), true);
			
			cmd = "uuid_transfer " + dialog.getBridgeUuid() + " park inline";
			send(cmd, dialog.getIpv4());
			checkChannelStatus(dialog.getBridgeUuid(), "park", cmd, dialog.getIpv4(), true);
		}
	}

	/**
	 * Returns the recording file only while recording is active. For the line
	 * variable_RECORD_FILE: /rec/a.wav it returns the text between the first and second colons, "
	 * /rec/a.wav" with its leading space. A later match overwrites an earlier one, and a
	 * stop-reason line anywhere returns null.
	 */
	public String checkRecordStatus(String uuid, String ipv4) {
		String file=null; 
		String command = "uuid_dump " + uuid ;
		String response = runFSThread(command, ipv4, null, false);
		String x[];
		
		if (response == null || response.isEmpty() == true) {
			logger.warn("Could not find any channels");
			return null;
		}


		/* parse the response for the recording file */
		String [] array = response.split("\n");
		int i;
		
		for (i = 0; i < array.length; i++) {
			if (array[i].contains("variable_RECORD_FILE")){
				// parse the file name out
				x =array[i].split(":");
				file = x[1];
			}
			
			if (array[i].contains("variable_record_stop_reason")){
				//If there's also a stop reason the write has been stopped.
				return null;
			}
		}
		
		return file;
	}

	
	/**
	 * Backslashes are doubled first so that the backslashes added for quotes and spaces are not
	 * doubled again; for example, it's a becomes it\qs\sa.
	 */
	public String encodeAppArg(String arg) {
		arg = arg.replace("\\", "\\\\");
		arg = arg.replace("'", "\\q");
		arg = arg.replace(" ", "\\s");
		return arg;
	}

	/**
	 * Also escapes commas, because an inline dialplan separates its applications with commas.
	 */
	public String encodeInlineAppArg(String arg) {
		arg = arg.replace("\\", "\\\\");
	    arg = arg.replace(",", "\\,");
	    arg = arg.replace("'", "\\q");
	    arg = arg.replace(" ", "\\s");
	    return arg;
	}

	/**
	 * Order in the string: event flags and id, then the MRCP init and params, then one param per
	 * header. Every grammar is loaded before any is switched on, and resume comes last. params is
	 * iterated directly, so it must not be null; null headers are skipped.
	 */
	public String makeASRDialplan(String eventId, Map<String, String> headers, List<Map<String, String>> params) {
		StringBuilder dp = new StringBuilder();
		dp.append("set:fire_asr_events=true");
		dp.append(",set:detect_speech_close_asr=true");
		dp.append(",set:asr_event_id=");
		dp.append(encodeInlineAppArg(eventId));

		dp.append(",detect_speech:");
		dp.append(encodeInlineAppArg("init unimrcp:nuance5-mrcp2"));

		dp.append(",detect_speech:");
		dp.append(encodeInlineAppArg("param start-recognize false"));

		dp.append(",detect_speech:");
		dp.append(encodeInlineAppArg("param define-grammar true"));

		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				dp.append(",detect_speech:");
				// Key and value are encoded as app arguments, then the whole text is encoded again
				// for inline use; key k with value "a b" gives param\sk\sa\\sb.
				String args = String.format("param %s %s", encodeAppArg(entry.getKey()), encodeAppArg(entry.getValue()));
				dp.append(encodeInlineAppArg(args));

				// A start-input-timers header in other letter case set to false is also
				// passed in lowercase
				if (entry.getKey().equalsIgnoreCase("start-input-timers")
						&& !entry.getKey().equals("start-input-timers") && entry.getValue().equalsIgnoreCase("false")) {
					dp.append(",detect_speech:");
					dp.append(encodeInlineAppArg("param start-input-timers false"));
				}
			}
		}

		for (Map<String, String> param : params) {
			dp.append(",detect_speech:");
			String args = String.format("grammar inline:%s %s", encodeAppArg(param.get("grammar")),
					encodeAppArg(param.get("content-id")));
			dp.append(encodeInlineAppArg(args));
		}

		for (Map<String, String> param : params) {
			dp.append(",detect_speech:");
			String args = String.format("grammaron %s", encodeAppArg(param.get("content-id")));
			dp.append(encodeInlineAppArg(args));
		}

		dp.append(",detect_speech:resume");
		return dp.toString();
	}

	/**
	 * SSML takes precedence over a file. When both are null or empty the result is an empty
	 * string.
	 */
	public String makePlayDialplan(String eventId, String ssml, String file) {
		if (ssml == null || ssml.isEmpty()) {
			if (file == null || file.isEmpty()) {
				return "";
			} else {
				return makePlayFileDialplan(eventId, file);
			}
		} else {
			return makeTTSDialplan(eventId, ssml);
		}
	}

	/**
	 * The engine, the voice taken from the SSML and the event id are set as variables before
	 * speak, so they are already in place when the SSML is spoken.
	 */
	public String makeTTSDialplan(String eventId, String ssml) {
		String ttsVoiceName = parseVoiceName(ssml);
		StringBuilder dp = new StringBuilder();
		dp.append("set:");
		dp.append(encodeInlineAppArg("tts_engine=unimrcp:nuance5-mrcp2"));
		dp.append(",set:");
		dp.append(encodeInlineAppArg("tts_voice=" + ttsVoiceName));
		dp.append(",set:");
		dp.append(encodeInlineAppArg("current_eventid=" + eventId));
		dp.append(",speak:");
		dp.append(encodeInlineAppArg(ssml));
		return dp.toString();
	}
	
	public String makePlayFileDialplan(String eventId, String file) {
		
		// Only paths containing /user/recording are mapped to the NAS. An empty local prefix puts
		// the remote prefix and a slash in front of the path. Otherwise the first match is
		// replaced: local /mnt/local and remote /mnt/nas turn /mnt/local/user/recording/x.wav into
		// /mnt/nas/user/recording/x.wav. replaceFirst reads the local prefix as a regular
		// expression.
		if (file.contains("/user/recording")) {

			String lprefix = ConfManager.instance().getNasLocalPrefix();
			String rprefix = ConfManager.instance().getNasRemotePrefix();
			String fname = "";
			if (lprefix.isEmpty()) {
				fname = rprefix + "/" + file;
			} else {
				fname = file.replaceFirst(lprefix, rprefix);
			}
			file = fname;
			logger.info("Changed FILENAME:" + file);
		}

		// The whole pipe-joined argument is inline-encoded, so spaces or commas in the path are
		// escaped.
		return "playback:"
				+ encodeInlineAppArg(String.format("%s|event_id=%s|backend_api=play", file, eventId));
	}

	
	/**
	 * Returns the lowercase name of the first voice element. A parse error, a missing voice
	 * element or a missing name attribute each throws inside the try, and jennifer is returned
	 * instead.
	 */
	private String parseVoiceName(String ssml) {
		String name = "jennifer";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs from the SSML input
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document document = docBuilder.parse(new InputSource(new StringReader(ssml)));
			name = document.getElementsByTagName("voice").item(0).getAttributes().getNamedItem("name")
					.getNodeValue().toLowerCase();
		} catch (Exception e) {
			logger.info("Ssml does not contain voice name, default voice jennifer being used");
			e.printStackTrace();
		}
		return name;
	}

}
