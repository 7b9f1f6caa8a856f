package net.ch2.pc8.imouto.person.thread.user;

/**
 * No plugin: PopupMenu creates it so that this package is loaded before it is listed.
 */
public class Dummy {
}
