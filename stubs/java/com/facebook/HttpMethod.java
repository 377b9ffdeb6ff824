// Stand-in for the Facebook SDK.
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
