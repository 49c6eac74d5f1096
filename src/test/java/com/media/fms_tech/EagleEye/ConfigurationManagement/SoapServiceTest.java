/*
 * Runs a local HttpServer that records each request's SOAPAction header and body, and answers with
 * a SOAP envelope wrapping the current body and status. The first call gets a result answer. It
 * checks NEW_DATA, the request's action and serial, and the static CameraInitialConfiguration
 * fields, including the parsed InsertDate and the nil UpdateDate. The server then answers a 500
 * Fault, and the test expects FAILED with the earlier values kept.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/** SoapService, the SOAP variant of the initial stage (reached by no job), against a local SOAP server. */
@RunWith(RobolectricTestRunner.class)
public class SoapServiceTest {
    private static final String NS = "http://tempuri.org/";
    /**
     * UpdateDate is marked xsi:nil and is expected to come out as null.
     */
    private static final String ANSWER = "<GetNVRInitialConfigurationResponse xmlns=\"" + NS + "\"><GetNVRInitialConfigurationResult>"
            + "<Id>7</Id><Serial>SERIAL123</Serial><SignalingServerUri>http://127.0.0.1:18080/</SignalingServerUri>"
            + "<DeploymentEndPointUri>http://127.0.0.1:18080/Portal107/</DeploymentEndPointUri>"
            + "<InsertDate>2026-01-02T03:04:05</InsertDate><UpdateDate xsi:nil=\"true\"/>"
            + "</GetNVRInitialConfigurationResult></GetNVRInitialConfigurationResponse>";
    private static final String FAULT = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Unknown serial</faultstring></soap:Fault>";

    /**
     * Read by the handler on every request, so changing these between calls switches the next
     * answer.
     */
    private String body = ANSWER;
    private int status = 200;
    private final List<String> requests = new ArrayList<>();

    @Test
    public void answerFillsTheInitialConfigurationAndAFaultKeepsIt() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the service URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the header and body as one string: the quoted action, a space, then the
            // request XML.
            requests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>" + body
                    + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length is known, so the answer is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            SoapService soap = SoapService.getInstance("http://127.0.0.1:" + server.getAddress().getPort() + "/Initial.asmx",
                    NS, "GetNVRInitialConfiguration", NS + "GetNVRInitialConfiguration");
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("nvrSerial", "SERIAL123");
            soap.setPARAMETER(parameters);

            // The state is static, so it is reset first to make the check reflect this call only.
            SoapService.stateOfFetchedConfiguration = 0;
            soap.getConfigFromWebService();
            assertEquals(StatesOfFetchingDataFromWebServices.NEW_DATA, SoapService.stateOfFetchedConfiguration);
            // The SOAPAction header must be the namespace plus the method, in double quotes.
            assertTrue(requests.get(0), requests.get(0).startsWith("\"" + NS + "GetNVRInitialConfiguration\" "));
            assertTrue(requests.get(0), requests.get(0).contains("<nvrSerial>SERIAL123</nvrSerial>"));
            assertEquals(7, CameraInitialConfiguration.Id);
            assertEquals("SERIAL123", CameraInitialConfiguration.Serial);
            assertEquals("http://127.0.0.1:18080/", CameraInitialConfiguration.SignalingServerIP);
            assertEquals("http://127.0.0.1:18080/Portal107/", CameraInitialConfiguration.DeploymentEndPointUri);
            // The calendar uses the default time zone and month 0 is January. Equality therefore
            // requires the zone-less InsertDate text to be read in local time.
            assertEquals(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime(), CameraInitialConfiguration.InsertDate);
            assertNull(CameraInitialConfiguration.UpdateDate);

            body = FAULT;
            status = 500;
            // The state still holds NEW_DATA here, so FAILED can only come from this call.
            soap.getConfigFromWebService();
            assertEquals(StatesOfFetchingDataFromWebServices.FAILED, SoapService.stateOfFetchedConfiguration);
            // A fault leaves the previously fetched configuration in place.
            assertEquals("SERIAL123", CameraInitialConfiguration.Serial);
        } finally {
            // stop(0) stops the server without waiting for exchanges to finish.
            server.stop(0);
        }
    }
}
