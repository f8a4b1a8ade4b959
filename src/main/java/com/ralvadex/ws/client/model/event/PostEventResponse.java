package com.ralvadex.ws.client.model.event;

import com.ralvadex.ws.client.model.common.Response;

/**
 * A response for sending events to the server.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PostEventResponse extends Response {}
