/*
 * Gives every plugin the Mediator and its two messages. startThread shows startMessage with face
 * 0000, stopThread shows endMessage, and noWaitTalk passes talk to the display thread, so a plugin
 * may call it from its own thread.
 */
package net.ch2.pc8.imouto.person.thread;

import net.ch2.pc8.imouto.Mediator;

/**
 * Base of the plugin threads. The Mediator runs each plugin in a new Thread, so one instance
 * can be started again after it is stopped.
 */
public class ImoutoTalkThreadBase extends Thread {

    protected Mediator mediator;

    /**
     * プラグイン開始時のトーク
     */
    public String startMessage;

    /**
     * プラグイン終了時のトーク
     */
    public String endMessage;

    public ImoutoTalkThreadBase(Mediator mediator){
        this.mediator = mediator;
    }

    /**
     * Shows the face faceId (a png in the imouto directory) and the message, without waiting.
     */
    protected void noWaitTalk(String faceId, String message){
        mediator.noWaitTalk(faceId, message);
    }
}
