/*
 * Speaks news items from RSS feeds, one at most every 240 seconds. The feed URLs are read from a
 * file once when the thread starts. Each round loads every feed with Jena and collects its
 * rss:item resources in shuffled order. Items are spoken as title and link until the round is used
 * up, and then all feeds are loaded again. An interrupt during any sleep ends the thread.
 */
package net.ch2.pc8.imouto.person.thread.user;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RSS;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

public class ImoutoRSSTalkThread extends ImoutoTalkThreadBase {

    /**
     * Milliseconds of the last spoken item. It is set when run starts, so the first item also
     * waits the full 240 seconds.
     */
    private long lastTalkTimeThis; //最終トークを出した時刻

    public ImoutoRSSTalkThread(Mediator mediator){
        super(mediator);
        setName("RSSリーダー"); //$NON-NLS-1$
        startMessage = "インターネットで見たニュースをおにーちゃんに知らせてあげるよ。"; //$NON-NLS-1$
        endMessage = "ニュース読むのをやめるよ..."; //$NON-NLS-1$
    }
    
    /**
     * Feed URLs come from the "rss" file in the imouto directory, one per line. Blank and '#'
     * lines are skipped and duplicates collapse. Returns an empty list if the file cannot be read.
     */
    private String[] createRSSURLs(){
        // The set collapses repeated URLs. Its iteration order is unspecified, but that order does
        // not matter because getResources shuffles the items.
        HashSet<String> hs = new HashSet<String>();
        String[] newsURLs = new String[0];
        BufferedReader br;
        try {
            // The path is the imouto directory name plus "/rss". If the file is missing, the
            // exception is printed and the empty array from above is returned.
            br = new BufferedReader(new FileReader(new StringBuilder(String.valueOf(mediator.getImoutoDirectoryName())).append("/").append("rss").toString())); //$NON-NLS-1$ //$NON-NLS-2$
            String line;
            while((line = br.readLine()) != null){
                if(line.length() == 0 || line.charAt(0) == '#'){
                    continue;
                }
                hs.add(line);
            }
            br.close();
            newsURLs = hs.toArray(new String[0]);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return newsURLs;
    }

    /**
     * Loads each URL as an RDF model and gathers every subject typed rss:item. A URL that throws
     * JenaException is printed and skipped, so the other feeds still contribute. The combined list
     * is shuffled, so each reload speaks items in a new random order.
     */
    private Resource[] getResources(String[] newsURLs){
        ArrayList<Resource> resourceList = new ArrayList<Resource>();
        for(int i = 0; i < newsURLs.length; i++){
            String url = newsURLs[i];
            try{
                Model model = FileManager.get().loadModel(url);
                ResIterator resIterator = model.listSubjectsWithProperty(RDF.type, RSS.item);
                while(resIterator.hasNext()){
                    resourceList.add(resIterator.nextResource());
                }
            }catch(JenaException je){
                je.printStackTrace();
            }
        }
        Collections.shuffle(resourceList);
        return resourceList.toArray(new Resource[0]);
    }

    public void run(){
        Debugger.debug(new StringBuilder("スレッド").append(getName()).append("開始...").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        try{
            lastTalkTimeThis = System.currentTimeMillis();
            // The URL list is read only once, so edits to the rss file take effect only when the
            // thread is started again.
            String[] newsURLs = createRSSURLs();
            while(true){
                Resource[] resources = getResources(newsURLs);
                // With no item to read, wait as long as for one before reloading.
                if(resources.length == 0){
                    // After this wait the inner loop does not run for an empty array, so control
                    // goes straight back to reloading the feeds.
                    sleep(240000);
                }
                int i = 0;
                // i advances only when an item is spoken, so each item waits its turn while the
                // loop polls once a second. For example, if the last talk was at t=0 s, the next
                // item is spoken at the first poll after t=240 s.
                while(i < resources.length){
                    long now = System.currentTimeMillis();
                    if((now - lastTalkTimeThis) > 240000){ 					//最終トークから240秒経った？
                        Statement titleStatement = resources[i].getProperty(RSS.title);
                        Statement linkStatement = resources[i].getProperty(RSS.link);
                        noWaitTalk("0000", new StringBuilder("ねぇねぇ、") //$NON-NLS-1$
                                .append(titleStatement.getString())
                                .append(" だって。\n") //$NON-NLS-1$
                                .append(linkStatement.getString())
                                .toString());
                        // The time is taken after noWaitTalk returns, so the 240-second gap counts
                        // from when the talk finished being issued.
                        lastTalkTimeThis = System.currentTimeMillis();	//最終トークを出した時刻を更新
                        i++;
                    }
                    sleep(1000);
                }
            }
        }catch(InterruptedException ie){
            Debugger.debug(new StringBuilder("スレッド").append(getName()).append("が終了します...").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

}
