/*
 * Stand-in for the web client framework's forward result. The two controllers answer with JSON
 * and return none.
 */
package com.zoho.mickeyclient.action;

public class ActionForward {
}
