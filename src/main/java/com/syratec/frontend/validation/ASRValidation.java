/*
 * Decides whether a list of recognition parameter maps is usable, logging a warning for the first
 * problem found and returning false, else true.
 */
package com.syratec.frontend.validation;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASRValidation {
	
	private static final Logger logger = LoggerFactory.getLogger(ASRValidation.class);
	

	public static boolean validateRecgParams(List<Map<String, String>> recgParams) {
		
		if (recgParams == null || recgParams.size() == 0) {
			logger.warn("recgParams is absent or empty");
			return false;
		}
		
		// Stops at the first entry missing a content-id or grammar; whitespace-only values pass,
		// as they are not trimmed.
		for (Map<String, String> map : recgParams) {
			
			String contentId = map.get("content-id");
			if (contentId == null || contentId.isEmpty()) {
				logger.warn("contentId is absent or empty");
				return false;
			}
			
			String grammar = map.get("grammar");
			if (grammar == null || grammar.isEmpty()) {
				logger.warn("grammar is absent or empty");
				return false;
			}
		}

		return true;
	}
	

}
