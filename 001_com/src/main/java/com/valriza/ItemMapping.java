package com.valriza;

import android.text.TextUtils;

import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The game's item table, asset ItemMapper.xml (format in the README): the app's identity, each
 * SDK's config block, and per item its name, price in fen and count, with one paysdk element per
 * SDK type holding that SDK's codes for the item. The asset may be stored encrypted with
 * PBAESUtils; when decryption yields nothing the plain bytes are parsed.
 */
public class ItemMapping {
	private static final String SEED = "ITEM_MAPPER_KEY_PLACEHOLDER";
	private final Element mRoot;
	private final Element mApp;

	public ItemMapping(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		byte[] data = out.toByteArray();
		String xml = PBAESUtils.decrypt(SEED, new String(data, "UTF-8"));
		if (!TextUtils.isEmpty(xml)) {
			data = xml.getBytes("UTF-8");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		mRoot = doc.getDocumentElement();
		mApp = firstChild(mRoot, "app");
	}

	private static Element firstChild(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static Element childWithType(Element parent, String name, String type) {
		if (parent == null) {
			return null;
		}
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			if (type.equals(element.getAttribute("type"))) {
				return element;
			}
		}
		return null;
	}

	private String getAppAttribute(String name) {
		return mApp == null ? null : getElementAttribute(mApp, name);
	}

	public String getAppID() {
		return getAppAttribute("appId");
	}

	public String getAppName() {
		return getAppAttribute("appName");
	}

	public String getAppVer() {
		return getAppAttribute("appVersion");
	}

	public String getChannelID() {
		return getAppAttribute("channelId");
	}

	public NodeList getXMLItemObjects() {
		return mRoot.getElementsByTagName("item");
	}

	/**
	 * Null when the element lacks the attribute.
	 */
	public String getElementAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private Element getItemElement(String payCode) {
		if (payCode == null) {
			return null;
		}
		NodeList items = getXMLItemObjects();
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if (payCode.equals(item.getAttribute("itemCode"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * itemName, itemPrice (fen) and itemNumber of the item, or null when there is no such item.
	 */
	public Map<String, String> getPaySdkItemInfo(String payCode) {
		Element item = getItemElement(payCode);
		if (item == null) {
			return null;
		}
		Map<String, String> info = new HashMap<String, String>();
		info.put("itemName", getElementAttribute(item, "itemName"));
		info.put("itemPrice", getElementAttribute(item, "itemPrice"));
		info.put("itemNumber", getElementAttribute(item, "itemNumber"));
		return info;
	}

	/**
	 * The item's paysdk element for one SDK type, or null.
	 */
	public Element getPaySDKElement(String payCode, int sdkType) {
		return childWithType(getItemElement(payCode), "paysdk", String.valueOf(sdkType));
	}

	/**
	 * True when the element holds neither child elements nor text.
	 */
	public boolean isElementEmpty(Element element) {
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return false;
			}
			if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Text of the element's first child of that name, or null. There is no value without an
	 * element: a null element (an item without a block for that SDK) throws.
	 */
	public String getElementValue(String name, Element element) throws Exception {
		if (element == null) {
			throw new Exception("no element for " + name);
		}
		Element child = firstChild(element, name);
		return child == null ? null : child.getTextContent().trim();
	}

	/**
	 * The config block of one SDK type (sdks/sdk[@type]), or null.
	 */
	public Element getRootElement(String type) {
		return childWithType(firstChild(mRoot, "sdks"), "sdk", type);
	}

	public String getPaySDKChannel(String payCode, int sdkType) {
		Element element = getPaySDKElement(payCode, sdkType);
		return element == null ? null : getElementAttribute(element, "channel");
	}
}
