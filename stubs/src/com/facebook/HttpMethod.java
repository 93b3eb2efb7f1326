// Stand-in for the Facebook Android SDK 3.x (a sign-in service no registry serves): HTTP verbs of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
