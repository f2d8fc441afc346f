/*
 * Declares an empty public helper class with no fields or methods.
 */
package com.apps.bsideme.clientmodule.helpers;

public class FacebookHelper {
}
