package com.valriza.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * tiny_itemmapper.xml from a downloaded theme: for each item the SMS (address and body) to send
 * on each operator, e.g. {@code <item itemCode="001"><sms operator="46003" address="1065"
 * body="..."/></item>}. An sms without an operator serves every operator.
 */
public class TinyItemMapping {
	private final Document mDocument;

	public TinyItemMapping(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		mDocument = factory.newDocumentBuilder().parse(is);
	}

	public ArrayList<Map<String, String>> getPayInfo(String payCode, String operator) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		NodeList items = mDocument.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if (!item.getAttribute("itemCode").equals(payCode)) {
				continue;
			}
			NodeList smsList = item.getElementsByTagName("sms");
			for (int j = 0; j < smsList.getLength(); j++) {
				Element sms = (Element) smsList.item(j);
				String op = sms.getAttribute("operator");
				if (op.length() > 0 && !op.equals(operator)) {
					continue;
				}
				Map<String, String> info = new HashMap<String, String>();
				info.put("address", sms.getAttribute("address"));
				info.put("body", sms.getAttribute("body"));
				list.add(info);
			}
		}
		return list;
	}
}
