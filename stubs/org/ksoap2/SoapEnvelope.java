// Stand-in for the kSOAP2 library: base of a SOAP 1.1 envelope that HttpTransportSE sends and
// fills with the response.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;

    /** The whole request document. */
    public abstract String toRequestXml();

    /** Reads the response document; a SOAP Fault becomes an IOException with its faultstring. */
    public abstract void parseResponse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
