/*
 * Reads and writes an SDK version kept in an XML document, on top of CocosXmlParser.
 */
package com.valriza;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

class SdkVerXmlParser extends CocosXmlParser {

    public static final String FILENAME = "sdk_info.xml";
    public static final String TAG_VERSION = "sdk_version";
    private static final String TAG_INFO = "sdk_info";
    private String version;

    SdkVerXmlParser(Context ctx, String filePath) {
        super(ctx, filePath);
    }

    /**
     * Writes a sdk_info root holding one sdk_version child whose text is the map's sdk_version
     * entry; a missing entry passes null to setText.
     */
    @Override
    public void buildXml(Document xmlDocument, Map<String, String> map) {
        Element info = xmlDocument.addElement(TAG_INFO);
        Element version = info.addElement(TAG_VERSION);
        version.setText(map.get(TAG_VERSION));
    }

    String getVersion() {
        return version;
    }

    void setVersion(String version) {
        setElement(version, TAG_VERSION);
    }

    /**
     * Records the text of any sdk_version element met. getVersion stays null until one is visited,
     * and setVersion does not touch this field.
     */
    @Override
    public void visit(Element element) {
        if(TAG_VERSION.equals(element.getName())) {
            version = element.getText();
        }
    }

}
