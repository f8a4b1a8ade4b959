/*
 * Empty reply to CreateCertificateRequest; only the base Response fields apply.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.ws.client.model.common.Response;

public class CreateCertificateResponse extends Response {}
