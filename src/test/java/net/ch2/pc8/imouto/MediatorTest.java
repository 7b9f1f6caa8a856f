/*
 * Runs a real Mediator for each test against the imouto folder in the working directory, and acts
 * as a user by sending SWT events to the tray item, the menu items and the balloon. Plugin talk
 * reaches the screen through asyncExec, so assertions pump the display until the balloon shows the
 * expected text or ten seconds pass. Plugin threads are found by name among all live threads, and
 * private members are reached through reflection.
 */
package net.ch2.pc8.imouto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import net.ch2.pc8.imouto.person.thread.user.ImoutoOClockTalkThread;
import net.ch2.pc8.imouto.person.thread.user.ImoutoRSSTalkThread;
import net.ch2.pc8.imouto.person.thread.user.ImoutoRandomTalkThread;
import net.ch2.pc8.imouto.ui.PopupMenu;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RSS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the program as main builds it, through its tray item and menu items.
 */
public class MediatorTest {

    /** A second imouto, with a face and no random file of her own. */
    private static final File SECOND_IMOUTO = new File("imouto/test-imouto");

    private static final String RANDOM = "ランダムトーク";

    private Mediator mediator;

    private Display display;

    private TrayItem trayItem;

    private Menu menu;

    @BeforeClass
    public static void addSecondImouto() throws Exception {
        // test-imouto sorts after sakura, so sakura is still the imouto shown at start. Only face
        // 0000.png is copied, which is the face that changeImouto shows.
        SECOND_IMOUTO.mkdir();
        Files.copy(new File("imouto/sakura/0000.png").toPath(), new File(SECOND_IMOUTO, "0000.png").toPath());
    }

    @AfterClass
    public static void removeSecondImouto(){
        new File(SECOND_IMOUTO, "0000.png").delete();
        SECOND_IMOUTO.delete();
    }

    @Before
    public void start() throws Exception {
        mediator = new Mediator();
        display = mediator.getDisplay();
        // Index 0 is taken as the icon TaskTray added. The menu is read from Mediator's popupMenu
        // and then from PopupMenu's menu field.
        trayItem = display.getSystemTray().getItem(0);
        menu = (Menu)field(field(mediator, Mediator.class, "popupMenu"), PopupMenu.class, "menu");
    }

    @After
    public void end(){
        // exit runs only when the test has not already called it. The display is disposed every
        // time, because each test builds a new one and SWT allows only one Display per thread at a
        // time.
        if(!mediator.getShellOfImoutoShell().isDisposed()){
            mediator.exit();
        }
        display.dispose();
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Calls the private method of this name, as the plugin's run does. */
    private static Object call(Object owner, String name, Object... args) throws Exception {
        // Only the runtime class's own methods are searched and the first one with that name is
        // called, so overloads and inherited methods are not told apart.
        for(Method method : owner.getClass().getDeclaredMethods()){
            if(method.getName().equals(name)){
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new AssertionError(name);
    }

    private MenuItem item(String parent, String text){
        for(MenuItem top : menu.getItems()){
            if(top.getText().equals(parent)){
                for(MenuItem item : top.getMenu().getItems()){
                    if(item.getText().equals(text)){
                        return item;
                    }
                }
            }
        }
        throw new AssertionError(text);
    }

    /** Sets the item's check as a click does, then sends the click. */
    private static void click(MenuItem item, boolean selection){
        // notifyListeners only sends the event and never changes the check, so the check is set
        // first for listeners that read it.
        item.setSelection(selection);
        item.notifyListeners(SWT.Selection, new Event());
    }

    private boolean pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // Queued asyncExec work runs only while this thread dispatches. The loop dispatches until
        // the condition holds or ten seconds pass, and sleeps 10 ms when nothing is queued.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean() && System.currentTimeMillis() < end){
            if(!display.readAndDispatch()){
                Thread.sleep(10);
            }
        }
        return condition.getAsBoolean();
    }

    private Text balloon(){
        // The first Text among the shells' children is taken as the balloon, since the imouto
        // window holds only a Label.
        for(Shell shell : display.getShells()){
            for(Control control : shell.getChildren()){
                if(control instanceof Text){
                    return (Text)control;
                }
            }
        }
        throw new AssertionError("no balloon");
    }

    private boolean says(String message) throws InterruptedException {
        return pumpUntil(() -> balloon().getShell().isVisible() && balloon().getText().equals(message));
    }

    /** The live thread that runs the plugin of this name, or null. */
    private static Thread runner(String name){
        // Mediator names each runner after its plugin. The plugin object is itself a Thread of
        // that name but is never started, so the isAlive check skips it.
        for(Thread thread : Thread.getAllStackTraces().keySet()){
            if(thread.getName().equals(name) && thread.isAlive()){
                return thread;
            }
        }
        return null;
    }

    private static String[] texts(MenuItem[] items){
        ArrayList<String> texts = new ArrayList<String>();
        for(MenuItem item : items){
            texts.add(item.getText());
        }
        return texts.toArray(new String[0]);
    }

    @Test
    public void startShowsFaceAtBottomRightTrayIconAndMenu(){
        Shell shell = mediator.getShellOfImoutoShell();
        assertTrue(shell.isVisible());
        // 120 by 180 is the size of sakura's 0000.png, and the window's right and bottom edges
        // must meet those of the client area.
        assertEquals(new Rectangle(0, 0, 120, 180), ((Label)shell.getChildren()[0]).getImage().getBounds());
        Rectangle area = display.getClientArea();
        Rectangle bounds = shell.getBounds();
        assertEquals(area.x + area.width, bounds.x + bounds.width);
        assertEquals(area.y + area.height, bounds.y + bounds.height);
        assertEquals("偽いもうとデスクトップ", trayItem.getToolTipText());

        assertArrayEquals(new String[]{"プラグイン", "いもうと", "おしまい"}, texts(menu.getItems()));
        assertArrayEquals(new String[]{"O'Clock通知", "RSSリーダー", RANDOM}, texts(menu.getItems()[0].getMenu().getItems()));
        // The imouto items follow getImoutoDirectories, sorted by path, and the first one is
        // selected.
        assertArrayEquals(new String[]{"sakura", "test-imouto"}, texts(menu.getItems()[1].getMenu().getItems()));
        assertTrue(item("いもうと", "sakura").getSelection());
        assertTrue(mediator.getImoutoDirectoryName().endsWith("sakura"));
    }

    @Test
    public void rightClickOnTrayOpensMenu(){
        trayItem.notifyListeners(SWT.MenuDetect, new Event());
        assertTrue(menu.getVisible());
        menu.setVisible(false);
    }

    @Test
    public void clickHidesBalloonAndDoubleClickOnTrayOpensItWithLatestMessage() throws Exception {
        mediator.noWaitTalk("0000", "おにーちゃん！");
        assertTrue(says("おにーちゃん！"));
        // MouseDown on the text hides the balloon. DefaultSelection on the tray item, a double
        // click, must show it again with the same message.
        balloon().notifyListeners(SWT.MouseDown, new Event());
        assertFalse(balloon().getShell().isVisible());
        trayItem.notifyListeners(SWT.DefaultSelection, new Event());
        assertTrue(says("おにーちゃん！"));
    }

    @Test
    public void pluginStartsStopsAndStartsAgain() throws Exception {
        MenuItem item = item("プラグイン", RANDOM);
        click(item, true);
        assertTrue(says("おにーちゃんとおしゃべりしたいなー..."));
        Thread first = runner(RANDOM);
        assertTrue(first.isAlive());

        click(item, false);
        assertTrue(says("おしゃべりやめるよ..."));
        // The stopped runner must end within five seconds, and the second start must work on the
        // same plugin object, which one Thread could not do.
        first.join(5000);
        assertFalse(first.isAlive());

        click(item, true);
        assertTrue(says("おにーちゃんとおしゃべりしたいなー..."));
        assertTrue(runner(RANDOM).isAlive());
    }

    @Test
    public void choosingAnotherImoutoSwitchesAndRestartsPluginsSilently() throws Exception {
        click(item("プラグイン", RANDOM), true);
        assertTrue(says("おにーちゃんとおしゃべりしたいなー..."));
        Thread before = runner(RANDOM);
        // The balloon is hidden first, so if it stays hidden after the switch, the restart said
        // nothing.
        balloon().notifyListeners(SWT.MouseDown, new Event());

        click(item("いもうと", "test-imouto"), true);
        assertEquals(SECOND_IMOUTO.getCanonicalPath(), mediator.getImoutoDirectoryName());
        assertTrue(item("いもうと", "test-imouto").getSelection());
        assertTrue(item("プラグイン", RANDOM).getSelection());
        // The old runner must die and a new one with the same name must appear, while the plugin's
        // menu item keeps its check.
        assertTrue(pumpUntil(() -> !before.isAlive() && runner(RANDOM) != null));
        assertNotSame(before, runner(RANDOM));
        assertFalse(balloon().getShell().isVisible());
    }

    @Test
    public void exitStopsPluginsAndDisposesTrayAndWindows() throws Exception {
        click(item("プラグイン", RANDOM), true);
        assertTrue(says("おにーちゃんとおしゃべりしたいなー..."));
        Thread thread = runner(RANDOM);
        // Item 2, the last top-level item, ends the program, and the interrupted runner must then
        // finish.
        click(menu.getItems()[2], false);
        assertTrue(trayItem.isDisposed());
        assertTrue(mediator.getShellOfImoutoShell().isDisposed());
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void randomTalkUsesSharedLinesWhenImoutoHasNoRandomFileAndNoneWithoutAny() throws Exception {
        // test-imouto has no random file of its own, so the line must be one of the shared
        // imouto/random lines.
        mediator.changeImouto(SECOND_IMOUTO.getCanonicalPath());
        String message = (String)call(new ImoutoRandomTalkThread(mediator), "getRandomTalkMessage");
        assertTrue(Files.readAllLines(new File("imouto/random").toPath()).contains(message));

        // An imouto in a folder with no random file beside it either.
        File alone = Files.createTempDirectory("imouto").toFile().getCanonicalFile();
        File face = new File(alone, "0000.png");
        Files.copy(new File("imouto/sakura/0000.png").toPath(), face.toPath());
        try{
            // The temporary folder lies outside imouto, so it is registered with createImouto
            // before the switch. With no random file anywhere, the message is null.
            mediator.createImouto(alone);
            mediator.changeImouto(alone.getPath());
            assertNull(call(new ImoutoRandomTalkThread(mediator), "getRandomTalkMessage"));
        }finally{
            face.delete();
            alone.delete();
        }
    }

    @Test
    public void rssReaderReadsTheItemsOfTheFeedsInRssFile() throws Exception {
        ImoutoRSSTalkThread rss = new ImoutoRSSTalkThread(mediator);
        String[] urls = (String[])call(rss, "createRSSURLs");
        // The rss file read at start gives one local feed, stubs/news.rdf, which holds three items
        // with titles and local links.
        assertArrayEquals(new String[]{"stubs/news.rdf"}, urls);
        Resource[] items = (Resource[])call(rss, "getResources", (Object)urls);
        assertEquals(3, items.length);
        for(Resource item : items){
            assertTrue(item.getProperty(RSS.title).getString().length() > 0);
            assertTrue(item.getProperty(RSS.link).getString().startsWith("http://localhost/news/"));
        }
        // A feed that gives no items is passed over, so putting stubs/none.rdf first still yields
        // the same three items.
        assertEquals(3, ((Resource[])call(rss, "getResources", (Object)new String[]{"stubs/none.rdf", "stubs/news.rdf"})).length);
    }

    @Test
    public void rssReaderWithoutRssFileWaitsAndStops() throws Exception {
        mediator.changeImouto(SECOND_IMOUTO.getCanonicalPath());
        MenuItem item = item("プラグイン", "RSSリーダー");
        click(item, true);
        assertTrue(says("インターネットで見たニュースをおにーちゃんに知らせてあげるよ。"));
        Thread thread = runner("RSSリーダー");
        // With no rss file the plugin waits instead of ending, so it is still alive after a second
        // and ends only when stopped.
        thread.join(1000);
        assertTrue(thread.isAlive());
        click(item, false);
        assertTrue(says("ニュース読むのをやめるよ..."));
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void oclockSaysTwelveAtMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone in which now is 00:00:05.
        TimeZone.setDefault(new SimpleTimeZone((int)(5000 - System.currentTimeMillis() % 86400000), "midnight"));
        // The offset is 5000 minus the milliseconds since UTC midnight, so local time is 5000 ms
        // past midnight. At noon UTC, 43,200,000 ms, the offset is -43,195,000. Hour 0 must be
        // spoken as 12, and the default zone is JVM-wide, so finally restores it.
        try{
            mediator.startThreadWithoutStartMessage(new ImoutoOClockTalkThread(mediator));
            assertTrue(says("おにーちゃん12時だよー。"));
        }finally{
            TimeZone.setDefault(zone);
        }
    }
}
