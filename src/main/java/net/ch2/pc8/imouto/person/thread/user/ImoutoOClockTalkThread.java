/*
 * Announces the hour once an hour. The thread reads the clock every second. At minute zero it
 * speaks a message whose wording depends on which hour band it falls in. The talkHour field
 * remembers the hour already announced. The loop ends only when a sleep is interrupted.
 */
package net.ch2.pc8.imouto.person.thread.user;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

public class ImoutoOClockTalkThread extends ImoutoTalkThreadBase {

    /**
     * 最後にトークした時刻
     */
    private int talkHour;
    
    
    public ImoutoOClockTalkThread(Mediator mediator) {
        super(mediator);
        setName("O'Clock通知"); //$NON-NLS-1$
        startMessage = "おにーちゃんに時間、教えてあげる！"; //$NON-NLS-1$
        endMessage = "O'Clock通知をやめるよ..."; //$NON-NLS-1$
    }

    public void run(){
        Debugger.debug(new StringBuilder("スレッド").append(getName()).append("開始...").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        
        // -1 matches no hour from 1 to 24, so the first minute zero after start always talks,
        // whatever the hour.
        talkHour = -1;
        try{
            while(true){
                Calendar nowCalendar = GregorianCalendar.getInstance();
                int h = nowCalendar.get(Calendar.HOUR_OF_DAY); //0-23
                h = (h == 0) ? 24 : h; // midnight is said as hour 24, i.e. 12時
                int m = nowCalendar.get(Calendar.MINUTE); //0-59
                // Minute zero spans about sixty one-second polls, and m == 0 holds on each of
                // them. The talkHour check lets only the first poll talk. For example, 7:00:00
                // talks and sets talkHour to 7, then 7:00:01 sees h == talkHour and stays silent.
                if(m == 0 && talkHour != h){
                    talkHour = h;
                    switch(h){
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        noWaitTalk("0005", new StringBuilder(String.valueOf(h)).append("時だよ。眠くないの？おにーちゃん。").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        noWaitTalk("0005", new StringBuilder(String.valueOf(h)).append("時になったよ、おにーちゃん。").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // Afternoon hours are said on a 12-hour clock, so 13 becomes 1 and 17
                        // becomes 5.
                        noWaitTalk("0005", new StringBuilder(String.valueOf(h-12)).append("時だよ、おにーちゃん。").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                        break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        // h-12 gives 6 to 12 here. Midnight has already been mapped to 24, so it
                        // comes out as 12 rather than 0.
                        noWaitTalk("0005", new StringBuilder("おにーちゃん").append(h-12).append("時だよー。").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                        break;
                    }
                }
                // This one-second sleep is where an interrupt arrives, and it exits the loop
                // through the catch below.
                Thread.sleep(1000);
            }
        }catch(java.lang.InterruptedException e){
            Debugger.debug(new StringBuilder("スレッド").append(getName()).append("が終了します...").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

}
