package com.valriza;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Makes the device uid the first time one is asked for and keeps it in uid_info.xml.
 */
public class GUID {
	public static synchronized String generateUID(Context context) {
		UidXmlParser parser = new UidXmlParser(context, "uid_info.xml");
		try {
			return parser.getUid();
		} catch (Exception e) {
			// none stored yet
		}
		String uid = UUID.randomUUID().toString().replace("-", "");
		Map<String, String> data = new HashMap<String, String>();
		data.put(UidXmlParser.TAG_UID, uid);
		data.put(UidXmlParser.TAG_UID_TIME, String.valueOf(System.currentTimeMillis()));
		parser.createXml(data);
		return uid;
	}
}
