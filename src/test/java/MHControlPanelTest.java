/*
 * Drives MHControlPanel inside a headless MicroEmulator and checks its screens, record stores and
 * SMS traffic against a HomeController that runs on a background thread and exchanges UDP
 * datagrams with it on loopback. host() boots the emulator once for the class. start() runs before
 * each test: it brings up the controller, wipes the record stores and restarts the MIDlet. The
 * tests press commands by calling commandAction directly and pick list entries through select();
 * shown(), alert() and waitFor() poll until the emulator's display thread catches up. field()
 * reads the MIDlet's private fields by reflection, so the tests depend on those field names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The jobs of MHControlPanel as MicroEmulator hosts it headless, with the controller stand-in of
 * stubs/ as its SMS peer on loopback. Each test starts the MIDlet afresh on empty record stores.
 */
public class MHControlPanelTest {

    /**
     * Expected ticker text whenever the MIDlet starts with no settings record;
     * startWithoutSettingsShowsErrorTicker and deleteSettings both compare against it.
     */
    private static final String NO_SETTINGS = "Ошибка чтения настроек. Для начала работы выполните настройку по умолчанию. 'Функции/Настройка/По умолчанию'";

    /**
     * Each entry is four characters wide, the width the controller's report gives each reading.
     * JUnit builds a new instance for every test, so a test that changes an entry does not affect
     * later tests.
     */
    private final String[] readings = { "21.5", "19.8", " 4.0", "38.2", "-7.5", "55.0", " 752", " 0.0" };

    private HomeController controller;

    private Thread controllerThread;

    /**
     * Static because restart() replaces the MIDlet in the middle of a test and every helper must
     * then act on the new instance.
     */
    private static MHControlPanel app;

    private static Display display;

    @BeforeClass
    public static void host() {
        // Starts the emulator with in-memory record stores, the system class loader and the
        // suite's JAD, so MHControlPanel and the stub SMS protocol load from the test classpath.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                "src/main/resources/MHControlPanel.jad", "MHControlPanel" });
    }

    @Before
    public void start() throws Exception {
        // The controller listens on 56045, where the app sends commands, and sends to 56044, the
        // app's receive port. It keeps this same readings array, so a later change to an entry
        // shows up in its next report.
        controller = new HomeController(56045, 56044, "12345678", readings);
        controllerThread = new Thread(controller);
        controllerThread.start();
        // Stores are deleted before restart() so the new MIDlet finds no Settings record and no
        // journal.
        MIDletBridge.getRecordStoreManager().deleteStores();
        restart();
    }

    @After
    public void stop() throws InterruptedException {
        // Closing the socket makes the controller's blocked receive throw, which ends run().
        // join() waits for that, so port 56045 is free when the next test binds it.
        controller.close();
        controllerThread.join();
    }

    @Test
    public void startWithoutSettingsShowsErrorTicker() {
        Form main = shown("mainForm");
        assertEquals("Состояние", main.getTitle());
        assertEquals(0, main.size());
        assertEquals(NO_SETTINGS, main.getTicker().getString());
    }

    @Test
    public void defaultSettings() throws Exception {
        defaults();
        Form main = shown("mainForm");
        assertNull(main.getTicker());
        assertEquals(5, main.size());
        assertEquals("1-ый этаж.", main.get(0).getLabel());
        // With no poll answered yet, each sensor shows the placeholder value.
        assertEquals(" ???°C", ((StringItem) main.get(0)).getText());
        assertEquals(5, controlList().size());
        assertEquals(1, settingsRecord()[0]);
        assertEquals(Arrays.asList("Установлены настройки по умолчанию"), journal());
    }

    @Test
    public void pollFillsSensorsAndSwitches() throws Exception {
        defaults();
        command("pollCommand", "mainForm");
        Form main = field("mainForm");
        // Item 4 holds the last of the five default sensors, so once it shows readings[4] the
        // whole report has been applied.
        waitFor(() -> ((StringItem) main.get(4)).getText().equals("-7.5°C"), "the report's readings");
        for (int i = 0; i != 5; i++) {
            assertEquals(readings[i] + "°C", ((StringItem) main.get(i)).getText());
            // The controller starts with every switch off, so each entry shows the off icon.
            assertSame(field("powerOffIcon"), controlList().getImage(i));
        }
        // Index 0 is the entry written by defaults().
        assertEquals("Получен ответ на команду ОПРОС", journal().get(1));
    }

    @Test
    public void controlSendsCommandsAndShowsTheirResult() throws Exception {
        defaults();
        command("controlCommand", "mainForm");
        select("controlList", 0);
        select("stateList", 0);
        // Choosing a state only marks the switch as pending; nothing is sent until commandForm is
        // confirmed.
        assertSame(field("toPowerOnIcon"), controlList().getImage(0));
        command("backCommand", "controlList");
        shown("commandForm");
        command("yesCommand", "commandForm");
        alert("Команды выполнены");
        // The controller applies the E command's switch fields and answers with its report, which
        // turns switch 0 on and leaves switch 1 off.
        assertSame(field("powerOnIcon"), controlList().getImage(0));
        assertSame(field("powerOffIcon"), controlList().getImage(1));
    }

    @Test
    public void failedSendsAreNotReportedAsSent() throws Exception {
        defaults();
        select("settingsList", 0);
        select("connectionList", 1);
        // 99999 lies above the largest UDP port, 65535, so the send cannot be carried out. The
        // setting takes effect without being saved.
        enter("commandPortForm", "99999");
        command("pollCommand", "mainForm");
        alert("Ошибка отправки запроса");
        select("controlList", 0);
        select("stateList", 0);
        command("backCommand", "controlList");
        shown("commandForm");
        command("yesCommand", "commandForm");
        alert("Ошибка отправки запроса");
    }

    @Test
    public void notificationShowsAsTickerAndGoesToJournal() throws Exception {
        // An "M" message with code 0001 needs no settings, so the notification is handled on empty
        // stores.
        controller.send("1;M;0001;Протечка в бане");
        waitFor(() -> ticker().equals("Протечка в бане"), "the notification ticker");
        assertEquals(Arrays.asList("Протечка в бане"), journal());
    }

    @Test
    public void connectionSettingsAreSavedAndLoadedOnRestart() throws Exception {
        defaults();
        command("settingsCommand", "mainForm");
        select("settingsList", 0);
        select("connectionList", 2);
        enter("passwordForm", "87654321");
        command("backCommand", "connectionList");
        command("backCommand", "settingsList");
        command("yesCommand", "saveSettingsForm");
        alert("Настройки сохранены");
        // The first byte of the settings record is 1 after defaults() and 2 after this save.
        assertEquals(2, settingsRecord()[0]);
        restart();
        // A missing ticker shows that the restarted MIDlet loaded the saved record.
        assertNull(((Form) shown("mainForm")).getTicker());
        select("connectionList", 2);
        assertEquals("87654321", text("passwordForm"));
    }

    @Test
    public void sensorCountNameAndType() throws Exception {
        select("settingsList", 2);
        // Before any settings exist, the sensor list is empty.
        assertEquals(0, ((javax.microedition.lcdui.List) shown("sensorList")).size());
        defaults();
        select("settingsList", 1);
        enter("sensorCountForm", "7");
        Form main = field("mainForm");
        assertEquals(7, main.size());
        // Sensors added beyond the defaults get the default label and the placeholder value.
        assertEquals("Датчик...", main.get(6).getLabel());
        assertEquals(" ???°C", ((StringItem) main.get(6)).getText());
        select("settingsList", 1);
        enter("sensorCountForm", "3");
        // Reducing the count to 3 removes the trailing items from the same form instance.
        assertEquals(3, main.size());
        assertEquals("сарай.....", main.get(2).getLabel());
        select("settingsList", 2);
        select("sensorList", 2);
        enter("sensorNameForm", "Погреб");
        shown("sensorTypeList");
        select("sensorTypeList", 2);
        shown("sensorList");
        assertEquals("Погреб", main.get(2).getLabel());
        // The chosen sensor type changes the unit shown after the placeholder.
        assertEquals(" ???мм рт.ст.", ((StringItem) main.get(2)).getText());
    }

    @Test
    public void switchCountAndNamesReachTheControlList() throws Exception {
        defaults();
        select("settingsList", 3);
        enter("switchCountForm", "6");
        assertEquals(6, controlList().size());
        assertEquals("Выключатель", controlList().getString(5));
        // A switch added beyond the defaults has no known state yet, so it shows unknownIcon.
        assertSame(field("unknownIcon"), controlList().getImage(5));
        select("settingsList", 4);
        select("switchList", 5);
        enter("switchNameForm", "Насос");
        shown("switchList");
        assertEquals("Насос", controlList().getString(5));
        command("pollCommand", "mainForm");
        // The controller reports only five switches, so the sixth is marked with errorIcon once
        // the report arrives.
        waitFor(() -> controlList().size() == 6 && controlList().getImage(5) == field("errorIcon"), "the sixth switch, not in the report");
        controller.send("1;M;0001;Протечка в бане");
        // A notification sent after that report proves the app's receiver still handles messages.
        waitFor(() -> ticker().equals("Протечка в бане"), "the receiver to go on");
    }

    @Test
    public void deleteSettings() throws Exception {
        defaults();
        select("settingsList", 6);
        command("yesCommand", "deleteSettingsForm");
        alert("Настройки удалены");
        // Deleting removes the whole Settings store, not just its record.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Settings"));
        restart();
        assertEquals(NO_SETTINGS, ticker());
    }

    @Test
    public void journalListEntryAndClear() throws Exception {
        command("journalCommand", "mainForm");
        assertEquals(0, ((javax.microedition.lcdui.List) shown("journalList")).size());
        defaults();
        command("journalCommand", "mainForm");
        assertEquals(1, ((javax.microedition.lcdui.List) shown("journalList")).size());
        select("journalList", 0);
        Form record = shown("recordForm");
        // Field 0 of the record form is expected to hold a non-empty value, whatever it contains;
        // field 1 holds the entry's text.
        assertFalse(((TextField) record.get(0)).getString().isEmpty());
        assertEquals("Установлены настройки по умолчанию", ((TextField) record.get(1)).getString());
        command("clearCommand", "journalList");
        command("yesCommand", "clearJournalForm");
        alert("Журнал очищен");
        // Clearing leaves a single entry that records the clear itself.
        assertEquals(Arrays.asList("Журнал очищен"), journal());
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        command("aboutCommand", "mainForm");
        Form about = shown("aboutForm");
        // Item 3 is expected to match the suite version given in the JAD.
        assertEquals("1.0.0", ((StringItem) about.get(3)).getText());
    }

    @Test
    public void pauseAndExit() throws Exception {
        app.pauseApp();
        Form main = shown("mainForm");
        // pauseApp appends its item as the last one on the main form.
        assertEquals("pause?", ((StringItem) main.get(main.size() - 1)).getText());
        command("exitCommand", "mainForm");
        assertTrue(app.done);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        // Binding 56044 throws if the receive port is still held, so this line passes only if
        // exiting closed the SMS connection.
        new DatagramSocket(56044, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void exitWhenTheReceivePortIsTaken() throws Exception {
        defaults();
        select("settingsList", 0);
        select("connectionList", 3);
        // 56045 is held by the controller, so after the restart the MIDlet cannot bind its receive
        // port. Exit must still end the MIDlet.
        enter("receivePortForm", "56045");
        command("backCommand", "connectionList");
        command("backCommand", "settingsList");
        command("yesCommand", "saveSettingsForm");
        alert("Настройки сохранены");
        restart();
        command("exitCommand", "mainForm");
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void malformedMessagesShowTheirErrors() throws Exception {
        // Each message is sent only after the previous one's ticker has appeared, so every step
        // checks a single error path.
        controller.send("1;");
        waitFor(() -> ticker().startsWith("Невозможно обработать"), "the short-message ticker");
        controller.send("1;Q;0;21.5;0;");
        waitFor(() -> ticker().equals("Ошибка приёма ответа, повторите запрос"), "the wrong-length ticker");
        controller.send("1;M;0001;");
        waitFor(() -> ticker().equals("Ошибка приёма сообщения-уведомления"), "the short-notification ticker");
        controller.send("1;X;0001;");
        waitFor(() -> ticker().equals("Получено сообщение неизвестного формата: 1;X;0001;"), "the unknown-type ticker");
        controller.send("2;Q;0;");
        waitFor(() -> ticker().startsWith("Невозможно обработать принятое сообщение"), "the unknown-version ticker");
        // Five malformed messages leave three journal entries, so not every rejected message is
        // logged.
        assertEquals(Arrays.asList("Ошибка приёма ответа", "Ошибка приёма ответа",
                "Получено сообщение неизвестного формата: 1;X;0001;"), journal());
    }

    @Test
    public void declinedSettingsGiveWayToStoredOnes() throws Exception {
        defaults();
        select("settingsList", 0);
        select("connectionList", 0);
        enter("phoneForm", "+79990000000");
        command("backCommand", "connectionList");
        command("backCommand", "settingsList");
        command("noCommand", "saveSettingsForm");
        shown("mainForm");
        select("connectionList", 0);
        // Declining the save brings back the stored settings, so the phone number is the default
        // again.
        assertEquals("+70000000000", text("phoneForm"));
    }

    @Test
    public void pendingOffHasItsOwnIconAndLaterPollsShowNoCommandAlert() throws Exception {
        defaults();
        select("controlList", 0);
        select("stateList", 1);
        int[] pendingOn = new int[1];
        int[] pendingOff = new int[1];
        ((Image) field("toPowerOnIcon")).getRGB(pendingOn, 0, 1, 0, 0, 1, 1);
        controlList().getImage(0).getRGB(pendingOff, 0, 1, 0, 0, 1, 1);
        assertNotEquals(pendingOn[0], pendingOff[0]);
        command("backCommand", "controlList");
        command("yesCommand", "commandForm");
        alert("Команды выполнены");
        // The controller shares this array, so the next report carries 22.0, which tells this
        // poll's answer apart from earlier ones.
        readings[0] = "22.0";
        command("pollCommand", "mainForm");
        Form main = field("mainForm");
        waitFor(() -> ((StringItem) main.get(0)).getText().equals("22.0°C"), "the poll's report");
        // Gives any late alert from the earlier command time to appear before the display is
        // checked.
        Thread.sleep(500);
        Displayable current = display.getCurrent();
        assertFalse(current instanceof Alert && "Команды выполнены".equals(((Alert) current).getString()));
    }

    /**
     * The host starts a new MHControlPanel, as on a phone's restart; record stores stay. The
     * emulator's menu is shared by all MIDlets' display threads, so the one shown before must have
     * settled (no alert left to time out) and the new one must have shown its main form.
     */
    private void restart() {
        Display before = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits for the old MIDlet's display to settle before a new one takes over the shared
        // menu.
        waitFor(() -> before.getCurrent() != null && !(before.getCurrent() instanceof Alert), "the screen to settle");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Every helper reads app and display, so both must point to the new MIDlet before shown()
        // is called.
        app = (MHControlPanel) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(app);
        shown("mainForm");
    }

    /**
     * Applies default settings through the menu and waits for the confirming alert. Afterwards the
     * settings record exists and the journal holds one entry.
     */
    private void defaults() {
        command("settingsCommand", "mainForm");
        select("settingsList", 5);
        command("yesCommand", "defaultsForm");
        alert("Установлены настройки по умолчанию");
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field field = MHControlPanel.class.getDeclaredField(name);
            field.setAccessible(true);
            // A missing or renamed field becomes an AssertionError, so the test fails with the
            // reflection error as its cause.
            return (T) field.get(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private javax.microedition.lcdui.List controlList() {
        return field("controlList");
    }

    /** The command given on the screen, as the user's key press gives it. */
    private void command(String command, String screen) {
        // Calls the handler on the test thread, while screen changes happen on the display thread;
        // callers wait with shown() or alert().
        app.commandAction((Command) field(command), (Displayable) field(screen));
    }

    private void select(String list, int index) {
        ((javax.microedition.lcdui.List) field(list)).setSelectedIndex(index, true);
        command("selectCommand", list);
    }

    private void enter(String form, String text) {
        ((TextField) ((Form) field(form)).get(0)).setString(text);
        command("yesCommand", form);
    }

    private String text(String form) {
        return ((TextField) ((Form) shown(form)).get(0)).getString();
    }

    private String ticker() {
        Form main = field("mainForm");
        // Returns "" when no ticker is set, so waitFor conditions can call equals or startsWith
        // without a null check.
        return main.getTicker() == null ? "" : main.getTicker().getString();
    }

    private <T extends Displayable> T shown(String screen) {
        T expected = field(screen);
        // Compares by identity: the screen counts as shown only when that exact field object is
        // current.
        waitFor(() -> display.getCurrent() == expected, screen + " shown");
        return expected;
    }

    private void alert(String text) {
        waitFor(() -> display.getCurrent() instanceof Alert && text.equals(((Alert) display.getCurrent()).getString()),
                "alert " + text);
    }

    private List<String> journal() {
        // journalTexts is only refreshed by loadJournal, so it is reloaded before every read.
        app.loadJournal();
        return Arrays.asList((String[]) field("journalTexts"));
    }

    private byte[] settingsRecord() throws Exception {
        // Passing false means the store is not created, so this throws if defaults() has not run
        // or the store was deleted.
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 20 ms for up to 10 seconds, so a condition that never becomes true fails
        // after about 500 checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
