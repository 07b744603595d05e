/*
 * Loads an encrypted channel configuration stream, decrypts it with a fixed key through
 * PBAESUtils, parses the text as XML and keeps the DOM document for the object's life. All reading
 * and parsing happens in the constructor. getDefaultMccmnc then searches channel elements and
 * their restrict children, and returns null if the document could not be built or nothing matches.
 */
package com.valriza.util;

import android.text.TextUtils;

import com.valriza.LogTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChannelsParser {

	private static final String SEED = "<CHANNEL_SEED>";
	private static final String RESTRICT_TAG = "restrict";
	private static final String CHANNEL_TAG = "channel";
	private static final String DEFAULT_MCCMNC = "default";
	private static final String CHANNEL_VALUE = "value";

	private static final String EXCHANGE_MCCMNC = "exchange";

	/**
	 * Null when reading or parsing failed, and every lookup checks for that first.
	 */
	private Document mDocument = null;

	/**
	 * If decryption gives a non-empty string, that text is parsed; otherwise the stream object
	 * itself goes to the parser.
	 */
	public ChannelsParser(InputStream inputStream) {
		String xml = decryptionMapperFile(inputStream, SEED);
		InputStream xmlInput = inputStream;
		if (!TextUtils.isEmpty(xml)) {
			xmlInput = new ByteArrayInputStream(xml.getBytes());
		}
		mDocument = getXMLDocument(xmlInput);
	}

	/**
	 * Reads the stream byte by byte to its end and turns the bytes into a string with the platform
	 * charset. It returns whatever PBAESUtils.decrypt gives for that string and key. A read error
	 * is logged, and the bytes read so far are still decrypted.
	 */
	private String decryptionMapperFile(InputStream inputStream, String aKey) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			int j;
			while ((j = inputStream.read()) != -1) {
				byteArrayOutputStream.write(j);
			}
		} catch (IOException e) {
			LogTag.error("decryptionMapperFile error: ", e);
		}
		return PBAESUtils.decrypt(aKey, byteArrayOutputStream.toString()
				.toString());
	}

	/**
	 * Returns null instead of throwing when the builder cannot be made or the input is not
	 * well-formed XML.
	 */
	private Document getXMLDocument(InputStream inputStream) {
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// Reject DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser; keep its defaults
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(inputStream);
		} catch (Exception e) {
			LogTag.error("getXMLDocument error: ", e);
		}
		return document;
	}

	/**
	 * channel must not be null because equals is called on it. Elements are tried in document
	 * order and the first match wins.
	 */
	public String getDefaultMccmnc(String channel, String sim_operator) {
		if (mDocument == null) {
			return null;
		}
		NodeList nodeChannelsList = mDocument.getElementsByTagName(CHANNEL_TAG);

		for (int i = 0, length = nodeChannelsList.getLength(); i < length; i++) {
			Element element = (Element) nodeChannelsList.item(i);
			String value = element.getAttribute(CHANNEL_VALUE);
			if(channel.equals(value)){
				NodeList nodeList = element.getElementsByTagName(RESTRICT_TAG);
				for (int j = 0, size = nodeList.getLength(); j < size; j++) {
					Element node = (Element) nodeList.item(j);
					String exchange = node.getAttribute(EXCHANGE_MCCMNC);
					// A substring test, so an exchange attribute of "46000,46002" matches
					// sim_operator "46002" and returns that element's default attribute.
					if (exchange.contains(sim_operator))
						return node.getAttribute(DEFAULT_MCCMNC);
				}
			}
		}
		return null;
	}

}
