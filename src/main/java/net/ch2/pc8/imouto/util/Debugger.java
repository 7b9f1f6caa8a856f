/*
 * Prints the object's toString, or null, on standard output.
 */
package net.ch2.pc8.imouto.util;

/**
 * Debug output.
 */
public class Debugger {

    public static void debug(Object o){
        System.out.println(o);
    }
}
