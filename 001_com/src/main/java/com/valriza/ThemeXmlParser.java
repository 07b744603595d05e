/*
 * Reads and writes a small XML file through CocosXmlParser. buildXml lays out theme_info holding
 * one theme_md5, and visit copies that element's text into md5 as nodes are walked.
 */
package com.valriza;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * theme_info.xml in the SDK's data folder: the encrypted MD5 of the downloaded theme file.
 */
public class ThemeXmlParser extends CocosXmlParser {
	static final String TAG_INFO = "theme_info";
	static final String TAG_MD5 = "theme_md5";

	private String md5;

	public ThemeXmlParser(Context context, String filename) {
		super(context, filename);
	}

	public String getMd5() {
		return md5;
	}

	/**
	 * Writes through setElement and leaves the md5 field unchanged, so getMd5 on this object does
	 * not reflect the new value.
	 */
	public void setMd5(String md5) {
		setElement(md5, TAG_MD5);
	}

	@Override
	public void buildXml(Document xmlDoc, Map<String, String> nodeParams) {
		xmlDoc.addElement(TAG_INFO).addElement(TAG_MD5).setText(nodeParams.get(TAG_MD5));
	}

	@Override
	void visit(Element node) {
		if (TAG_MD5.equals(node.getName())) {
			md5 = node.getText();
		}
	}
}
