/*
 * Wraps one directory. The name is only its last path element, so Mediator's lookup by name
 * returns the first imouto that matches.
 */
package net.ch2.pc8.imouto.person;

import java.io.File;

/**
 * An imouto, known by the name of her directory, which holds her faces and her talk files.
 */
public class Imouto {

    private File imoutoDirectory;

    public Imouto(File imoutoDirectory){
        this.imoutoDirectory = imoutoDirectory;
    }

    public String getName(){
        return imoutoDirectory.getName();
    }

    public File getImoutoDirectory(){
        return imoutoDirectory;
    }
}
