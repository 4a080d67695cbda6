/*
 * A plain stand-in for the ad service's AdRequest: it carries nothing, and no server is asked.
 */
package com.google.ads;

public class AdRequest {
}
