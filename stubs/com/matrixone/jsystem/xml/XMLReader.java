// Stands in for the PLM server's Java API.
package com.matrixone.jsystem.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLReader
{
	public XMLReader()
	{
	}

	public Document parseDocument(InputStream in) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}
}
