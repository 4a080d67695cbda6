/*
 * Declares an empty public class with no fields or methods.
 */
package com.jaldetec.babycard_free;

public class CoverTemplateCache {
	
}
