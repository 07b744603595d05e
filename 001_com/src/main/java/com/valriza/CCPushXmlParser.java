/*
 * Parses a push configuration passed in as a stream, which the base class decrypts before parsing,
 * and keeps the text of the enabled, debug_mode, cocos_aid and cocos_cid elements for the getters.
 */
package com.valriza;

import android.content.Context;

import java.io.InputStream;

import org.dom4j.Element;

public class CCPushXmlParser extends CocosXmlParser {
	static final String FILENAME = "ccpush_config.xml";

	static final String TAG_ENABLED = "enabled";
	static final String TAG_DEBUG = "debug_mode";
	static final String TAG_COCOS_AID = "cocos_aid";
	static final String TAG_COCOS_CID = "cocos_cid";

	private String nodeEnabled;
	private String nodeDebug;
	private String nodeCocosAid;
	private String nodeCocosCid;

	public CCPushXmlParser(Context context, InputStream is) {
		super(context, is);
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so a missing tag (null) or
	 * text such as "1" or " true" gives false.
	 */
	public boolean getEnabled() {
		return Boolean.parseBoolean(nodeEnabled);
	}

	public boolean getDebugMode() {
		return Boolean.parseBoolean(nodeDebug);
	}

	/**
	 * Null when the element is absent from the decrypted XML.
	 */
	public String getCocosAid() {
		return nodeCocosAid;
	}

	public String getCocosCid() {
		return nodeCocosCid;
	}

	@Override
	public void visit(Element node) {
		if (TAG_ENABLED.equals(node.getName())) {
			nodeEnabled = node.getText();
		} else if (TAG_DEBUG.equals(node.getName())) {
			nodeDebug = node.getText();
		} else if (TAG_COCOS_AID.equals(node.getName())) {
			nodeCocosAid = node.getText();
		} else if (TAG_COCOS_CID.equals(node.getName())) {
			nodeCocosCid = node.getText();
		}
	}
}
