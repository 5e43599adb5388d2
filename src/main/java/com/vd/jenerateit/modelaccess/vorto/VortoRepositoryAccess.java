package com.vd.jenerateit.modelaccess.vorto;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.vorto.core.api.model.model.ModelId;
import org.jenerateit.modelaccess.ModelAccessException;

/**
 * Class allows communication with a repository of the Eclipse Vorto IoT hub. The repository server acts as RESTful server,
 * models are downloaded from it.
 */
public class VortoRepositoryAccess {
	
	private static final String STANDARD_SCHEMA = "https";
	private static final String STANDARD_HOST = "vorto.eclipse.org";
	private static final int STANDARD_PORT = 443;
	private static final String STANDARD_PATH = "/rest";

	private final URI baseUri;
	
	/**
	 * initialize the Vorto repository access with the basic, static parameters
	 * @throws URISyntaxException 
	 */
	public VortoRepositoryAccess() throws URISyntaxException {
		// Builds the default base from the STANDARD_ constants. Its path "/rest" is where the
		// model endpoint is appended.
		this(new URIBuilder().setScheme(STANDARD_SCHEMA).setHost(STANDARD_HOST).setPort(STANDARD_PORT).setPath(STANDARD_PATH).build());
	}
	
	/**
	 * initialize the Vorto repository access with a custom repository URI
	 */
	public VortoRepositoryAccess(URI baseUri) {
		this.baseUri = baseUri;
	}
	
	/**
	 * downloads a model together with its dependencies from the Vorto repository, in DSL format
	 * @return the zipped model files as a byte array
	 */
	public byte[] downloadModel(ModelId modelId) {
		HttpResponse response = null;
		try {
			// The base path is prefixed to the resource path. For base path "/rest" and model
			// com.example/Sensor/1.0.0 this gives "/rest/model/file/com.example/Sensor/1.0.0".
			String path = new StringBuilder(String.valueOf(this.baseUri.getPath())).append("/model/file/").  // the rest API of the Eclipse Vorto Hub
					append(modelId.getNamespace()).append("/").
					append(modelId.getName()).append("/").
					append(modelId.getVersion()).toString();
			URI uri = new URIBuilder(this.baseUri).
					setPath(path). // the rest API of the Eclipse Vorto Hub
					addParameter("output", "DSL").
					addParameter("includeDependencies", "true").build();
			
			response = Request.Get(uri).execute().returnResponse();
			
			this.validateResponse(uri, response);
			
			return EntityUtils.toByteArray(response.getEntity());
		} catch (URISyntaxException ex) {
			throw new ModelAccessException("something went wrong when assembling the URI to access the Vorto repository", ex);
		} catch (ClientProtocolException ex) {
			throw new ModelAccessException("something went wrong when sending the HTTP GET request to the Vorto repository", ex);
		} catch (IOException ex) {
			throw new ModelAccessException("something went wrong when processing the HTTP response that was recieved from the Vorto repository", ex);
		} finally {
			// Consuming the entity releases the underlying connection. This runs on success and on
			// failure, and errors from it are ignored.
			if (response != null) {
				try {
					EntityUtils.consume(response.getEntity());
				} catch (IOException ex) {
					// ignore this silently
				}
			}
		}
	}
	
	private void validateResponse(URI uri, HttpResponse response) {
		if (response == null) {
			throw new ModelAccessException(new StringBuilder("Vorto repository answers the HTTP GET request for uri ").
					append(uri).
					append(" with no response at all, there is an unknown technical problem.").toString());
		} else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { // standard response of a Vorto repository
			throw new ModelAccessException(new StringBuilder("Vorto repository answers the HTTP GET request for uri ").
					append(uri).
					append(" with code '").append(response.getStatusLine().getStatusCode()).
					append("'").toString());
		} else if (response.getEntity().getContentLength() == 0) {
			throw new ModelAccessException(new StringBuilder("Vorto repositry answers the HTTP GET request for uri ").
					append(uri).
					append(" with empty data").toString());
		}
	}
}
