package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * True when the string is not valid JSON or its value is not an object.
	 */
	public static boolean isNotJsonObject(String json) {
		try {
			return !MAPPER.readTree(json).isObject();
		} catch (JsonProcessingException e) {
			return true;
		}
	}

	/**
	 * JSON arrays come back as List, objects as Map.
	 */
	public static Map<String, Object> toMap(String json) throws IOException {
		return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
		});
	}

}
