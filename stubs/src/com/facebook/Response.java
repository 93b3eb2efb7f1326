// Stand-in for the Facebook Android SDK 3.x (a sign-in service no registry serves): the answer to a Request.
package com.facebook;

/**
 * Empty, unlike the SDK's Response, which carries data and errors.
 */
public class Response {
}
