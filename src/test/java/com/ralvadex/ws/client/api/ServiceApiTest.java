/*
 * Checks how ServiceApi.fromString turns an API string into a service URL and a host URL, and
 * which strings it refuses, either by returning null or by failing when a URL is asked for.
 */
package com.ralvadex.ws.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ServiceApiTest {

    @Test
    public void buildsServiceAndHostUrlsFromAnApiString() {
        // Scheme, host and path are lower-cased and "/1" is added to the service URL; the host URL
        // stops at the port, and a suffix is appended after "/1".
        ServiceApi api = ServiceApi.fromString("HTTPS://Api.Example.COM:8443/Svc");
        assertEquals("https://api.example.com:8443/svc/1", api.getServiceUrl());
        assertEquals("https://api.example.com:8443", api.getHostUrl());
        assertEquals("https://api.example.com:8443/svc/1/files/x", api.getServiceUrl("/files/x"));
    }

    @Test
    public void leavesOutOnlyTheDefaultPortOfTheProtocol() {
        // A port is dropped only when it is the default for the scheme: 80 for http and 443 for
        // https; 443 under http is kept.
        assertEquals("http://h/a/1", ServiceApi.fromString("http://h:80/a").getServiceUrl());
        assertEquals("https://h/a/1", ServiceApi.fromString("https://h:443/a").getServiceUrl());
        assertEquals("http://h:443/a/1", ServiceApi.fromString("http://h:443/a").getServiceUrl());
    }

    @Test
    public void rejectsStringsAndApisItCannotUse() {
        // Empty strings, paths of more than one segment and schemes other than http and https give
        // null. A string with no scheme gives an object, but asking it for its URL throws, as it
        // does on a bare new ServiceApi.
        assertNull(ServiceApi.fromString(""));
        assertNull(ServiceApi.fromString("http://h/a/b"));
        assertNull(ServiceApi.fromString("ftp://h/a"));
        assertThrows(RuntimeException.class, () -> ServiceApi.fromString("h:8080/a").getServiceUrl());
        assertThrows(RuntimeException.class, () -> new ServiceApi().getServiceUrl());
    }
}
