/*
 * Reads test settings from a file in the data directory, keeping the raw text of the test_server,
 * test_mode and print_tm_method_names elements.
 */
package com.valriza;

import android.content.Context;

import org.dom4j.Element;

public class ConfigXmlParser extends CocosXmlParser {
	static final String FILENAME = "test_config.xml";

	static final String TAG_TEST_SERVER = "test_server";
	static final String TAG_TEST_MODE = "test_mode";
	static final String TAG_PRINT_TM_METHOD_NAMES = "print_tm_method_names";

	private String nodeTestServer;
    private String nodeTestMode;
    private String nodePrintTmMethodNames;
	
	public ConfigXmlParser(Context context, String filename) {
		super(context, filename);
	}

	public String getTestServer() {
		return nodeTestServer;
	}

	/**
	 * Returned as raw text. CocosHttpClient treats only "true" in any case as on, and an absent
	 * tag gives null, which counts as off.
	 */
	public String getTestMode() {
	    return nodeTestMode;
	}
	
    public String getPrintTmMethodNames() {
        return nodePrintTmMethodNames;
    }

	@Override
	public void visit(Element node) {
		if (TAG_TEST_SERVER.equals(node.getName())) {
			nodeTestServer = node.getText();
		} else if (TAG_TEST_MODE.equals(node.getName())) {
		    nodeTestMode = node.getText();
		} else if (TAG_PRINT_TM_METHOD_NAMES.equals(node.getName())) {
		    nodePrintTmMethodNames = node.getText();
		}  
	}
}
