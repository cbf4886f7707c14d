/*
 * Talks to vShield Manager over its REST API, using basic authentication and XML bodies. Every
 * call goes through request, which opens one https connection, sends the optional body and reads
 * the answer or error body. It turns 401 and 403 into HttpForbiddenError and any other status of
 * 400 or more into HttpRequestError. isEndpointInstalled also stores the host's Endpoint version
 * for getEndpointVersion. initialRegistration posts the vendor, the solution and its location
 * before registerSVA activates the solution for the SVA. unregisterSVA deactivates it again.
 */
package com.lanretro.vsep.vmware;

import com.lanretro.vsep.GlobalSettings;
import com.lanretro.vsep.installer.Log4j;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Client of the vShield Manager REST API (https, basic auth, XML bodies) for vShield Endpoint:
 * the host's Endpoint state, and the registration and activation of the SVA's solution
 */
public class VMWareVSM {

	/** Log4j logger to log info messages */
	private static final Logger logger = Log4j.getLogger(VMWareVSM.class);

	/**
	 * Vendor and solution identity, which the settings file can override; the id and altitude also
	 * go into the URL paths below.
	 */
	private static final String VENDOR_ID = GlobalSettings.getStringSetting("vsm.vendor.id", "lanretro");
	private static final String VENDOR_TITLE = GlobalSettings.getStringSetting("vsm.vendor.title", "LanRetro");
	private static final String SOLUTION_ALTITUDE = GlobalSettings.getStringSetting("vsm.solution.altitude", "26");
	private static final String SOLUTION_TITLE = GlobalSettings.getStringSetting("vsm.solution.title", "Security Virtual Appliance");

	private static final String REGISTRATION_PATH = "/api/2.0/endpointsecurity/registration";
	private static final String SOLUTION_PATH = REGISTRATION_PATH + "/" + VENDOR_ID;
	/**
	 * Example: vendor id v and altitude 26 give /api/2.0/endpointsecurity/activation/v/26.
	 */
	private static final String ACTIVATION_PATH = "/api/2.0/endpointsecurity/activation/" + VENDOR_ID + "/" + SOLUTION_ALTITUDE;

	/** An error status of the vShield Manager */
	public static class HttpRequestError extends Exception {

		private static final long serialVersionUID = 1L;

		public HttpRequestError(String message) {
			super(message);
		}
	}

	/** The vShield Manager refused the credentials */
	public static class HttpForbiddenError extends HttpRequestError {

		private static final long serialVersionUID = 1L;

		public HttpForbiddenError(String message) {
			super(message);
		}
	}

	private final String ip;
	private final String authorization;

	/** vShield Endpoint version of the host last read by isEndpointInstalled */
	private String endpointVersion;

	public VMWareVSM(String ip, String username, String password) {

		this.ip = ip;
		// Built once as "Basic " plus the Base64 of "user:password" in UTF-8; user a with password
		// b encodes "a:b".
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(
				(username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public String getIp() {

		return ip;
	}

	/**
	 * Reads the host's vShield Endpoint state, and its version for getEndpointVersion
	 * @param hostId the host's managed object id
	 */
	public boolean isEndpointInstalled(String hostId) throws IOException, HttpRequestError {

		// The answer is searched with plain string matching in element, not parsed as XML.
		String status = request("GET", "/api/1.0/vshield/" + hostId, null);
		endpointVersion = element(status, "version");
		// Only the exact text true counts; a missing element or any other text gives false.
		return "true".equals(element(status, "installed"));
	}

	public String getEndpointVersion() {

		return endpointVersion;
	}

	/**
	 * Registers the vendor, the solution and the solution's location (the SVA's address)
	 */
	public void initialRegistration(InetSocketAddress svaAddress) throws IOException {

		try {

			// The three posts are sent in this order, and the first failure stops the rest.
			request("POST", REGISTRATION_PATH, "<VendorInfo><id>" + VENDOR_ID + "</id><title>" + VENDOR_TITLE
					+ "</title><description>" + VENDOR_TITLE + "</description></VendorInfo>");
			request("POST", SOLUTION_PATH, "<SolutionInfo><altitude>" + SOLUTION_ALTITUDE + "</altitude><title>"
					+ SOLUTION_TITLE + "</title><description>" + SOLUTION_TITLE + "</description></SolutionInfo>");
			request("POST", SOLUTION_PATH + "/" + SOLUTION_ALTITUDE + "/location", "<LocationInfo><ip>"
					+ svaAddress.getHostString() + "</ip><port>" + svaAddress.getPort() + "</port></LocationInfo>");

		} catch (HttpRequestError e) {

			// Errors, including HttpForbiddenError, become IOException with the same message and
			// the original as cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Activates the solution for the SVA
	 * @param moid the SVA's managed object id
	 */
	public void registerSVA(String moid) throws IOException, HttpRequestError {

		// The moid is inserted into the XML exactly as given.
		request("POST", ACTIVATION_PATH, "<ActivationInfo><moid>" + moid + "</moid></ActivationInfo>");
	}

	/**
	 * Deactivates the solution for each protected virtual machine, then for the SVA
	 */
	public void unregisterSVA(String svaId, Map<Integer, String> protectedVirtualMachines) throws IOException {

		try {

			// Protected VMs go first, in the map's iteration order, and the SVA last; the first
			// error stops the loop, so later deactivations are not sent.
			for (String moid : protectedVirtualMachines.values()) request("DELETE", ACTIVATION_PATH + "/" + moid, null);
			// A null SVA id skips only the SVA's own deactivation.
			if (svaId != null) request("DELETE", ACTIVATION_PATH + "/" + svaId, null);

		} catch (HttpRequestError e) {

			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Sends a request and returns the answer's body
	 * @throws HttpForbiddenError on status 401 or 403
	 * @throws HttpRequestError on any other error status
	 */
	private String request(String method, String path, String body) throws IOException, HttpRequestError {

		// One connection per call, always https to ip, with the path appended as given.
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + ip + path).openConnection();
		try {

			conn.setRequestMethod(method);
			conn.setRequestProperty("Authorization", authorization);
			// Only the posts send a body; GET and DELETE pass null and send none.
			if (body != null) {

				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/xml");
				// Closing the stream completes the body before getResponseCode reads the answer.
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}

			// An error status does not throw here; the error stream is read instead.
			int status = conn.getResponseCode();
			// For a status of 400 or more the body comes from the error stream, which may be null,
			// and read then answers with an empty body.
			String answer = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			logger.debug(method + " " + path + ": " + status);
			// The message carries the method, path, status, reason and body, for both the log and
			// the console.
			String error = "vShield Manager " + ip + ": " + method + " " + path + " returned " + status + " "
					+ conn.getResponseMessage() + " " + answer;
			// Checked before the general case, because HttpForbiddenError is the narrower type.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new HttpForbiddenError(error);
			}
			// Any status below 400 counts as success and returns the body.
			if (status >= 400) throw new HttpRequestError(error);
			return answer;

		} finally {

			// The connection is released when an error is thrown too.
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {

		// A null stream from getErrorStream gives an empty body.
		if (in == null) return "";
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole body is read into memory and decoded as UTF-8.
			stream.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		}
	}

	/** Returns the text of the first element of that name, or null */
	private static String element(String xml, String name) {

		// Example: for "<a><version> 5.0 </version></a>" and name version, the text starts 9
		// characters after "<version>" begins (the name's 7 plus 2 for the brackets) and gives
		// "5.0" once trimmed.
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		// Opening tags with attributes or a prefix are not found; when either tag is missing, or
		// the first closing tag comes before the opening tag, the result is null.
		return start < 0 || end < start ? null : xml.substring(start + name.length() + 2, end).trim();
	}
}
