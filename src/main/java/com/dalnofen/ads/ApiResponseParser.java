/*
 * Declares an empty public class in the ads package, with no members.
 */
package com.dalnofen.ads;

public class ApiResponseParser {
}
