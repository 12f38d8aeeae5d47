package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.wsspi.http.channel.HttpResponseMessage;
import com.ibm.wsspi.http.channel.values.VersionValues;

import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;

/**
 * Class that represents the "status line" of a response coming from
 * the remote server endpoint. 
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class StatusLineImpl implements StatusLine {
	/** Protocol version (to be retrieved/set) */
	private ProtocolVersion version;
	/** Response details for which this is the status line */
	private HttpResponseMessage response;
	
	/**
	 * Instantiate a instance of this class using the input details.
	 * The version is taken from the response message.
	 * 
	 * @param resp
	 */
	public StatusLineImpl(HttpResponseMessage resp) {
		// The three known versions map to the shared HttpVersion constants. Any other version is
		// built from its numbers; for example, major 2 and minor 0 gives new HttpVersion(2, 0).
		response = resp;
		VersionValues ver = resp.getVersionValue();
		if (VersionValues.V11.equals(ver))
			version = HttpVersion.HTTP_1_1;
		else if (VersionValues.V10.equals(ver))
			version = HttpVersion.HTTP_1_0;
		else if (VersionValues.V09.equals(ver))
			version = HttpVersion.HTTP_0_9;
		else
			// deal with version
			version = new HttpVersion(ver.getMajor(), ver.getMinor());
}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProtocolVersion getProtocolVersion() {
		return version;
	}

	/**
	 * Sets the protocol version to use in the response. 
	 * 
	 * @param newVersion
	 */
	public void setProtocolVersion(ProtocolVersion newVersion) {
		version = newVersion;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getReasonPhrase() {
		// Reason phrase and status code are read live from the response message, so setters on the
		// response show up here. Only the version is cached.
		return response.getReasonPhrase();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatusCode() {
		return response.getStatusCodeAsInt();
	}

	static final long serialVersionUID = -7270032141549103024L;
}
