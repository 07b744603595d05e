/*
 * Base for parsers that read a small XML document and pass every element, at any depth, to the
 * subclass's visit method, which keeps the values it needs. The filename constructor reads the
 * file from the data directory through FileUtil. The stream constructor reads the whole stream,
 * decrypts it with PBAESUtils and parses the text. Parsing runs inside the constructor. Subclasses
 * can also create or edit the named file through createXml and setElement, which write it back
 * pretty-printed.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.valriza.util.FileUtil;
import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class CocosXmlParser {
	private String filename;

	public Context context;

	public CocosXmlParser(Context ctx, String fn) {
		context = ctx;
		filename = fn;
		loadXml();
	}

	/**
	 * filename stays null on this path, so saveXml never writes for stream-based parsers.
	 */
	public CocosXmlParser(Context ctx, InputStream is) {
		context = ctx;
		loadXml(is);
	}

	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		// external entities are never loaded
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	/**
	 * Any read or parse failure is logged and returns null; loadXml then skips visiting, and the
	 * subclass fields stay null.
	 */
	private Document getDocument() {
		Document doc = null;
		SAXReader reader = null;
		try {
			reader = createReader();
			FileUtil file = new FileUtil(this.context, Config.DATA_DIR);
			File xmlFile = file.getFile(this.filename);
			doc = reader.read(xmlFile);
		} catch (Exception ex) {
			LogTag.warn("getDocument error: " + ex);
		}
		return doc;
	}

	private Document getDocument(InputStream is) {
		Document doc = null;
		SAXReader reader = null;
		InputStream ips = null;
		try {
			reader = createReader();
			String xml = decryptionMapperFile(is, "ITEM_MAPPER_KEY_PLACEHOLDER");
			// An empty decrypt result leaves ips null. Any exception from the read is logged and
			// null is returned.
			if (!TextUtils.isEmpty(xml)) {
				byte[] configData = xml.getBytes();
				ips = new ByteArrayInputStream(configData);
			}
			doc = reader.read(ips);
		} catch (Exception ex) {
			LogTag.warn("getDocument error: " + ex);
		} finally {
			if (null != ips) {
				try {
					ips.close();
				} catch (IOException e) {
				}
			}
		}
		return doc;
	}

	/**
	 * If reading the stream fails, the IOException is ignored and decrypt receives null.
	 */
	private String decryptionMapperFile(InputStream is, String key) {
		String xmls = null;
		try {
			xmls = getBytes(is);
		} catch (IOException exception) {

		}

		return PBAESUtils.decrypt(key, xmls);
	}

	/**
	 * Reads 1024-byte chunks until end of stream, closes the caller's stream, and decodes the
	 * bytes with the platform default charset.
	 */
	private String getBytes(InputStream is) throws IOException {

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		int len = 0;
		byte[] buffer = new byte[1024];

		while ((len = is.read(buffer, 0, 1024)) != -1) {
			byteStream.write(buffer, 0, len);
			byteStream.flush();
		}

		if (is != null) {
			is.close();
		}

		return byteStream.toString();
	}

	/**
	 * accept calls visit once for each element as it walks the tree, so nested and repeated tags
	 * all reach the subclass, and a later tag with the same name overwrites an earlier value.
	 */
	private class XmlVisitor extends VisitorSupport {
		public void visit(Element node) {
			CocosXmlParser.this.visit(node);
		}
	}

	/**
	 * Runs during the superclass constructor, before subclass field initializers. A subclass field
	 * declared with an initializer would therefore overwrite the parsed value afterwards.
	 */
	abstract void visit(Element node);

	private void loadXml() {
		Document doc = getDocument();
		if (doc != null) {
			doc.accept(new XmlVisitor());
		}
	}

	private void loadXml(InputStream is) {
		Document doc = getDocument(is);
		if (doc != null) {
			doc.accept(new XmlVisitor());
		}
	}

	private void saveXml(Document document) {
		// Nothing is written without both a filename and a document, and write errors are only
		// logged.
		if (!TextUtils.isEmpty(filename) && document != null) {
			try {
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setEncoding("UTF-8");
				format.setIndent(false);
				format.setNewlines(true);
				format.setTrimText(true);

				FileUtil file = new FileUtil(this.context, Config.DATA_DIR);
				File xmlFile = file.getFile(this.filename, true);
				XMLWriter writer = new XMLWriter(new FileWriter(xmlFile), format);
				writer.write(document);
				writer.close();
			} catch (Exception ex) {
				LogTag.error("saveXml error: ", ex);
			}
		}
	}

	private Document buildXml(Map<String, String> nodeParams) {
		Document xmlDoc = DocumentHelper.createDocument();
		if (xmlDoc != null) {
			xmlDoc.setXMLEncoding("UTF-8");
		}
		buildXml(xmlDoc, nodeParams);
		return xmlDoc;
	}

	/**
	 * Empty hook where subclasses add content to xmlDoc. Without an override, createXml passes a
	 * document with no elements to saveXml.
	 */
	public void buildXml(Document xmlDoc, Map<String, String> nodeParams) {

	}

	public void createXml(Map<String, String> nodeParams) {
		saveXml(buildXml(nodeParams));
	}

	/**
	 * Re-reads the file and sets the text only of direct children of the root whose name matches,
	 * unlike visit, which reaches every depth. Values the parser already holds are not refreshed.
	 */
	void setElement(String text, String nodeName) {
		Document doc = getDocument();
		if (doc != null) {
			@SuppressWarnings("unchecked")
			Iterator<Element> it = doc.getRootElement().elementIterator();
			while (it.hasNext()) {
				Element node = it.next();
				if (nodeName.equals(node.getName())) {
					node.setText(text);
				}
			}
		}
		saveXml(doc);
	}
}
