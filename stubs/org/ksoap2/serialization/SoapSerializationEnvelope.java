// Stand-in for the kSOAP2 library: a SOAP 1.1 envelope carrying one SoapObject request and the
// parsed response.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Accepted for the caller; the request is always written in the .NET style. */
    public boolean dotNet;
    final List<MarshalBase64> marshals = new ArrayList<MarshalBase64>();
    private SoapObject bodyOut;
    /** What the response body's first element held, or null. */
    private Object bodyIn;

    /** Only SOAP 1.1 (SoapEnvelope.VER11) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first child of the response element (the method's result): a SoapObject of its child
     * elements, its text, or null when the response holds no result.
     */
    public Object getResponse() {
        if (bodyIn instanceof SoapObject && !((SoapObject) bodyIn).propertyValues.isEmpty()) {
            return ((SoapObject) bodyIn).propertyValues.get(0);
        }
        return null;
    }

    @Override
    public String toRequestXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        if (bodyOut != null) {
            xml.append('<').append(bodyOut.name)
                    .append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
            for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
                String name = bodyOut.propertyNames.get(i);
                Object value = bodyOut.propertyValues.get(i);
                xml.append('<').append(name).append('>');
                if (value != null) {
                    xml.append(escape(value.toString()));
                }
                xml.append("</").append(name).append('>');
            }
            xml.append("</").append(bodyOut.name).append('>');
        }
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    @Override
    public void parseResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.START_TAG || !"Body".equals(parser.getName())) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No SOAP Body in the response");
            }
            event = parser.next();
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return; // empty body
        }
        boolean fault = "Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace());
        Object content = readElement(parser);
        if (fault) {
            Object faultString = content instanceof SoapObject
                    ? ((SoapObject) content).getProperty("faultstring") : null;
            throw new IOException(faultString != null ? faultString.toString() : "SOAP Fault");
        }
        bodyIn = content;
    }

    /**
     * Reads the element the parser is on, up to its end tag. Returns a SoapObject of its child
     * elements, or its text, or null when it is xsi:nil or empty.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
        String nil = parser.getAttributeValue(XSI, "nil");
        boolean hasChildren = false;
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                String name = parser.getName();
                Object value = readElement(parser);
                if (value != null) {
                    element.addProperty(name, value);
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of the response");
            }
        }
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        if (hasChildren) {
            return element;
        }
        return text.length() > 0 ? text.toString() : null;
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
