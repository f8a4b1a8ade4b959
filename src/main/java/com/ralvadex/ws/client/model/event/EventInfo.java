package com.ralvadex.ws.client.model.event;

/**
 * An account event in the "list" of QueryEventsResponse. No caller reads an event's fields, so
 * none are declared; JsonUtil's mapper ignores the keys the server sends.
 */
public class EventInfo {
}
