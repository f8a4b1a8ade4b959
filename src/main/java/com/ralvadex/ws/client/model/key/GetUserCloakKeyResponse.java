/*
 * Reply for the cloak key lookup, carrying only the shared resource key fields.
 */
package com.ralvadex.ws.client.model.key;

public class GetUserCloakKeyResponse extends GetResourceKeyResponse {}
