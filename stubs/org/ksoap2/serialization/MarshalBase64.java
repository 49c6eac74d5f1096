// Stand-in for the kSOAP2 library: the base64 marshal. The app sends no binary values, so
// registering only records it on the envelope.
package org.ksoap2.serialization;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.marshals.add(this);
    }
}
