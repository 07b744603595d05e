package com.valriza;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * uid_info.xml in the SDK's data folder: the device uid and the time it was made. getUid throws
 * while none is stored, so callers fall back to GUID.generateUID.
 */
class UidXmlParser extends CocosXmlParser {
	static final String TAG_INFO = "uid_info";
	static final String TAG_UID = "uid";
	static final String TAG_UID_TIME = "uid_time";

	private String uid;
	private String uidTime;

	UidXmlParser(Context context, String filename) {
		super(context, filename);
	}

	String getUid() throws Exception {
		if (uid == null || uid.length() == 0) {
			throw new Exception("no uid stored");
		}
		return uid;
	}

	String getUidTime() {
		return uidTime;
	}

	@Override
	public void buildXml(Document xmlDoc, Map<String, String> nodeParams) {
		Element info = xmlDoc.addElement(TAG_INFO);
		info.addElement(TAG_UID).setText(nodeParams.get(TAG_UID));
		info.addElement(TAG_UID_TIME).setText(nodeParams.get(TAG_UID_TIME));
	}

	@Override
	void visit(Element node) {
		if (TAG_UID.equals(node.getName())) {
			uid = node.getText();
		} else if (TAG_UID_TIME.equals(node.getName())) {
			uidTime = node.getText();
		}
	}
}
