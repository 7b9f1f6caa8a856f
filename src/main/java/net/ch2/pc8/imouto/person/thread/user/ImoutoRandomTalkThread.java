/*
 * Makes small talk every 170 seconds. The thread runs at low priority and polls once a second.
 * Each time a talk is due, it rereads two line files and picks one line at random. Because the
 * files are reread every time, edits to them apply without a restart. An interrupt during the
 * sleep ends the thread.
 */
package net.ch2.pc8.imouto.person.thread.user;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

public class ImoutoRandomTalkThread extends ImoutoTalkThreadBase {

    private long lastTalkTimeThis; //最終トークを出した時刻

    public ImoutoRandomTalkThread(Mediator mediator){
        super(mediator);
        this.setPriority(Thread.MIN_PRIORITY);
        setName("ランダムトーク"); //$NON-NLS-1$
        startMessage = "おにーちゃんとおしゃべりしたいなー..."; //$NON-NLS-1$
        endMessage = "おしゃべりやめるよ..."; //$NON-NLS-1$
    }
    
    public void run(){
        Debugger.debug(new StringBuilder("スレッド").append(getName()).append("開始...").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        // Starting the clock here delays the first talk until 170 seconds after start.
        lastTalkTimeThis = System.currentTimeMillis();
        try{
            while(true){
                long now =  System.currentTimeMillis();
                // With the one-second poll, a talk happens at the first check after more than 170
                // 000 ms have passed.
                if((now - lastTalkTimeThis) > 170000){ 					//最終トークから170秒経った？
                    String message = getRandomTalkMessage();
                    if(message != null){
                        noWaitTalk("0000", message); //$NON-NLS-1$
                    }
                    // The time is reset even when no message was found. A missing or empty file is
                    // therefore retried after another 170 seconds rather than every second.
                    lastTalkTimeThis = System.currentTimeMillis();	//最終トークを出した時刻を更新
                }
                sleep(1000);
            }
        }catch(InterruptedException ie){
            Debugger.debug(new StringBuilder("スレッド").append(getName()).append("が終了します...").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    /**
     * Rereads "random" in the imouto directory and in its parent, as UTF-8, on every call. Blank
     * and '#' lines are skipped and duplicates across both files count once. Returns null when
     * neither file holds a line.
     */
    private String getRandomTalkMessage(){
        HashSet<String> hs = new HashSet<String>();
        try{
            // Reads the imouto directory name plus "/random". A failure here is printed, and
            // reading continues with the parent file below.
            BufferedReader random_reader = new BufferedReader(new InputStreamReader(new FileInputStream(new StringBuilder(String.valueOf(mediator.getImoutoDirectoryName())).append("/").append("random").toString()),"UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String line;
            while((line = random_reader.readLine()) != null){
                if(line.length() == 0 || line.charAt(0) == '#'){
                    continue;
                }
                hs.add(line);
            }
            random_reader.close();
        }catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
        // This is a separate try, so the parent file is still read when the first file is missing.
        try{
            String line;
            BufferedReader parent_random_reader = new BufferedReader(new InputStreamReader(new FileInputStream(new StringBuilder(String.valueOf(mediator.getImoutoDirectoryName())).append("/../").append("random").toString()),"UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            while((line = parent_random_reader.readLine()) != null){
                if(line.length() == 0 || line.charAt(0) == '#'){
                    continue;
                }
                hs.add(line);
            }
            parent_random_reader.close();
        }catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
        String[] messages = hs.toArray(new String[0]);
        // Math.random() is in [0,1), so the index falls in 0 to size-1. For example, a size of 3
        // and a draw of 0.9 give 2.7, which becomes index 2. With a size of 0 the index is 0, but
        // it is not used.
        int i = (int)(Math.random() * hs.size());
        return (messages.length == 0) ? null : messages[i];
    }
}
