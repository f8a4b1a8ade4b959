/*
 * Adds no properties; it uses only the delay inherited from CompositeInput.
 */
package com.ralvadex.service.model;

public class LoadUserProfileAndAccountConfigsInput extends CompositeInput {
}
