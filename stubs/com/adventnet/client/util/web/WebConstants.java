/*
 * Stand-in for the web client framework's constants interface; the controllers use none of them.
 */
package com.adventnet.client.util.web;

public interface WebConstants {
}
