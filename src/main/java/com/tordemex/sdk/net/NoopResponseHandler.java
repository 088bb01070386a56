package com.tordemex.sdk.net;

import com.tordemex.sdk.util.Pair;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class NoopResponseHandler implements ResponseHandler<Pair<HttpResponse, String>> {
	@Override
	public Pair<HttpResponse, String> handleResponse(HttpResponse response)
			throws IOException {
				// Reads the whole body into the string, which consumes the entity so it cannot be
				// re-read. A response without a body, such as a no-content one, gives null.
				return new Pair<HttpResponse, String>(response, response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()));
	}
}
