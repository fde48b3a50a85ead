/*
 * Stand-in for the server framework's console writer: prints to the server's standard output.
 */
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
