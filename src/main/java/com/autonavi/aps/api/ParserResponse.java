/*
 * Runs two SAX passes over server replies. ParserSapsXml pulls the text of the sres element out of
 * the outer envelope, and ParserLocationXml copies fields of the decrypted inner document into a
 * Location. Both passes parse the string's default-charset bytes and switch off external entity
 * loading where the parser allows it. An envelope failure is rethrown as IllegalArgumentException,
 * while a location failure is swallowed.
 */
package com.autonavi.aps.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserResponse 
{
	public String ParserSapsXml(String stringXml)
	{
		// getBytes uses the platform default charset.
		InputStream inputStream = new ByteArrayInputStream(stringXml.getBytes());
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Both handlers match on localName, which SAX fills in only when namespace processing is
		// on.
		saxParserFactory.setNamespaceAware(true);
		disableExternalEntities(saxParserFactory);
		SapsXmlHandler sapsXmlHandler = new SapsXmlHandler();
		try
		{
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(inputStream, sapsXmlHandler);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(e);
		}
		// Empty string when no sres element was seen; text from several sres elements is
		// concatenated.
		return sapsXmlHandler.stringSres;
	}    
        
        public Location ParserLocationXml(String stringXml)
        {
		InputStream inputStream = new ByteArrayInputStream(stringXml.getBytes());
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setNamespaceAware(true);
		disableExternalEntities(saxParserFactory);
		LocationHandler locationHandler = new LocationHandler();
		try
		{
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(inputStream, locationHandler);
		}
		catch(Exception e)
		{
		}
		// Never null, because the handler creates the Location up front; after a failed parse it
		// holds only the fields read before the error.
		return locationHandler.location;
        }

        // 禁止解析外部实体；解析器不支持时忽略
        private static void disableExternalEntities(SAXParserFactory saxParserFactory)
        {
		try
		{
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(Exception e)
		{
		}
        }
        
        class LocationHandler extends DefaultHandler
        {
            public Location location = new Location();
            /**
             * Cleared at every start tag, so at an end tag it holds only the text since the latest
             * start tag, which for a leaf element is its value.
             */
            private StringBuffer stringBuffer = new StringBuffer();
        
            public LocationHandler()
            {
            }
        
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException
            {
                // Text can arrive in several chunks, so it is appended rather than assigned.
                stringBuffer.append(new String(ch, start, length)); 
                super.characters(ch, start, length);
            }
        
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException
            {
                if(localName.equals("result"))
                {
                	location.setResult(stringBuffer.toString());
                }
                else if(localName.equals("rdesc"))
                {
					location.setRdesc(stringBuffer.toString());
                }
                else if(localName.equals("cenx"))
                {
                	try{
						// Non-numeric text falls back to 0, which getResponse treats as no fix.
						location.setCenx(Double.valueOf(stringBuffer.toString()));
					} catch(Exception e){
						location.setCenx(0d);
					}
                }
                else if(localName.equals("ceny"))
                {
                	try{
						location.setCeny(Double.valueOf(stringBuffer.toString()));
					} catch(Exception e){
						location.setCeny(0d);
					}
                }
                 else if(localName.equals("radius"))
                {
                	try{
						location.setRadius(Double.valueOf(stringBuffer.toString()));
                	} catch(Exception e){
						location.setRadius(0d);
                	}
                }
                else if(localName.equals("citycode"))
                {
                	location.setCitycode(stringBuffer.toString());
                }
                else if(localName.equals("desc"))
                {
                	location.setDesc(stringBuffer.toString());
                }
                else if(localName.equals("adcode"))
                {
                	location.setAdcode(stringBuffer.toString());
                }
                super.endElement(uri, localName, qName);
            }
        
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
            {
                stringBuffer.delete(0, stringBuffer.length());
                super.startElement(uri, localName, qName, attributes);
            }
        }
    
    class SapsXmlHandler extends DefaultHandler
    {
    	public String stringSres = "";
    	/**
    	 * True only between the sres start and end tags, so only that element's text is collected.
    	 */
    	public boolean booleanIsSres = false;
    	public SapsXmlHandler()
    	{
        }
    
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
        	if(booleanIsSres)
        	{
    			// Concatenated because SAX may split one text node across several calls.
    			stringSres += new String(ch, start, length);
        	}
            super.characters(ch, start, length);
        }
    
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if(localName.equals("sres"))
            {
            	booleanIsSres = false;
            }
            super.endElement(uri, localName, qName);
        }
    
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
        {
            if(localName.equals("sres"))
            {
            	booleanIsSres = true;
            }
            super.startElement(uri, localName, qName, attributes);
        }
    }
}
