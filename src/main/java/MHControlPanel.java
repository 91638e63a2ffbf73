/*
 * Runs a phone-side control panel for a remote device reached by SMS. It keeps connection
 * settings, named and typed sensors, and named switches whose state is held as an icon, and lets
 * the user poll the device or send switch commands. commandAction handles every UI event, picking
 * a branch from the pair of current screen and command. Settings persist as one record in the
 * Settings record store and journal entries as records in the Journal store. startApp loads
 * settings before opening the receive port, because that port comes from them; incoming messages
 * go to a MessageReceiver thread that reaches this panel's state through the static accessors at
 * the end.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Serves as both the command listener for every screen it builds and the message listener for the
 * receive connection, so all UI and incoming-message events enter through this one instance.
 */
public class MHControlPanel extends MIDlet implements CommandListener, MessageListener {
    /**
     * Set by any confirmed edit under the settings menu. While true, Back from the settings list
     * asks whether to save; answering No reloads the stored record, dropping the in-memory edits.
     */
    private boolean settingsChanged;
    /**
     * Set when a switch is given a pending state in the control list. Back from that list then
     * opens the send-command confirmation instead of going straight to the main form.
     */
    private boolean outputsChanged;
    /**
     * True only after a stored record was parsed to the end or defaults were built. Poll and the
     * control list do nothing while it is false.
     */
    private boolean settingsLoaded;
    private Display display;
    private Form mainForm;
    private List controlList;
    private List stateList;
    private List settingsList;
    private List journalList;
    private Form defaultsForm;
    private Form clearJournalForm;
    private Form recordForm;
    private List connectionList;
    private Form sensorCountForm;
    private List sensorList;
    private Form switchCountForm;
    private List switchList;
    private Form phoneForm;
    private Form commandPortForm;
    private Form passwordForm;
    private Form receivePortForm;
    private Form sendPortForm;
    private Form saveSettingsForm;
    private Form deleteSettingsForm;
    private Form commandForm;
    private Form sensorNameForm;
    private Form switchNameForm;
    private List sensorTypeList;
    private Form aboutForm;
    /**
     * Index from the sensor list, used only for the title of the name form; it starts at 0.
     */
    private int selectedSensor;
    private Command yesCommand;
    private Command noCommand;
    private Command pollCommand;
    private Command backCommand;
    private Command controlCommand;
    private Command settingsCommand;
    private Command selectCommand;
    private Command journalCommand;
    private Command clearCommand;
    private Command aboutCommand;
    private Command exitCommand;
    /**
     * sensorNames, sensorValues, sensorUnits and sensorTypes are parallel arrays indexed by sensor
     * number with sensorCount as their length. The count form, loadSettings and
     * saveDefaultSettings each reallocate all of them together, and rebuildMainForm reads all
     * four.
     */
    private String[] sensorNames;
    private String[] sensorValues;
    private String[] sensorUnits;
    /**
     * Type codes 1 to 3 line up with sensorTypeNames entries 0 to 2 shifted by one.
     * rebuildMainForm turns the code into the unit suffix shown after the value.
     */
    private int[] sensorTypes;
    private StringItem[] sensorItems;
    private int sensorCount;
    /**
     * Index of the sensor whose name was just confirmed; the type list that opens next writes its
     * choice to this index.
     */
    private int editedSensor;
    private int editedSwitch;
    /**
     * Parallel to switchIcons and sized by switchCount. The list labels and the names written to
     * the settings record both come from here.
     */
    private String[] switchNames;
    /**
     * The icon object itself records each switch's state and is compared by reference against the
     * icon fields below, so only those exact instances are recognised.
     */
    private Image[] switchIcons;
    private int switchCount;
    /**
     * Index of the switch whose state list is open; the state branch updates the icon at this
     * index.
     */
    private int selectedControl;
    private String[] menuItems;
    private int menuItemCount;
    private String[] settingsNames;
    private int settingsItemCount;
    private String[] stateNames;
    private String[] sensorTypeNames;
    private int sensorTypeCount;
    /**
     * journalDates and journalTexts are parallel, filled by loadJournal with journalSize entries;
     * the journal list shows the dates, and picking one shows the matching text.
     */
    private String[] journalDates;
    private String[] journalTexts;
    private int journalSize;
    /**
     * Server-mode connection on the receive port, opened in startApp. notifyIncomingMessage
     * compares against it by reference.
     */
    MessageConnection messageConnection = null;
    private MessageReceiver receiver;
    /**
     * Cleared in startApp before the receiver thread starts and set to true in destroyApp.
     */
    public boolean done;
    private Ticker ticker;
    /**
     * The send loop treats powerOnIcon and toPowerOnIcon as on and the two off icons as off.
     * unknownIcon, errorIcon and any other image are sent as unchanged.
     */
    private Image powerOnIcon;
    private Image powerOffIcon;
    private Image toPowerOnIcon;
    private Image toPowerOffIcon;
    private Image unknownIcon;
    private Image errorIcon;
    /**
     * Layout version of the settings record: values above 1 mean a password string follows the
     * command port.
     */
    private int settingsVersion;
    private String phone;
    private String commandPort;
    private String password;
    private String receivePort;
    private String sendPort;

    /**
     * Builds the screens that live for the whole run, the fixed menus, the shared commands and
     * default connection values. Screens whose content depends on current data are built again
     * inside commandAction each time they open.
     */
    public MHControlPanel() {
        this.settingsLoaded = false;
        this.settingsChanged = false;
        this.outputsChanged = false;
        this.display = Display.getDisplay(this);
        this.editedSensor = 0;
        this.sensorCount = 0;
        this.switchCount = 0;
        // All six icons load inside one try, so if one fails the icons after it stay null, and the
        // failure is not reported.
        try {
            this.powerOnIcon = Image.createImage("current_power_on.png");
            this.powerOffIcon = Image.createImage("current_power_off.png");
            this.toPowerOnIcon = Image.createImage("to_power_on.png");
            this.toPowerOffIcon = Image.createImage("to_power_off.png");
            this.unknownIcon = Image.createImage("current_question.png");
            this.errorIcon = Image.createImage("current_power_error.png");
        } catch (Exception e) {
        }
        // The index order here is the order the settings-list branch switches on: 0 connection, 1
        // sensor count, 2 sensor names, 3 switch count, 4 switch names, 5 defaults, 6 delete.
        this.menuItemCount = 7;
        this.menuItems = new String[this.menuItemCount];
        this.menuItems[0] = "Связь";
        this.menuItems[1] = "Колич-во датчиков";
        this.menuItems[2] = "Наимен-е датчиков";
        this.menuItems[3] = "К-во выключателей";
        this.menuItems[4] = "Н-ие выключателей";
        this.menuItems[5] = "Уст. по умолчанию";
        this.menuItems[6] = "Удаление настроек";
        // Index order matches the connection-list branch: 0 phone, 1 device port, 2 password, 3
        // receive port, 4 send port.
        this.settingsItemCount = 5;
        this.settingsNames = new String[this.settingsItemCount];
        this.settingsNames[0] = "Номер телефона";
        this.settingsNames[1] = "Порт устройства";
        this.settingsNames[2] = "Пароль";
        this.settingsNames[3] = "Порт приема";
        this.settingsNames[4] = "Порт отправки";
        // Index 0 is handled as the on choice and index 1 as the off choice in the state-list
        // branch.
        this.stateNames = new String[2];
        this.stateNames[0] = "On";
        this.stateNames[1] = "Off";
        // Entry i names type code i + 1, so the type list adds one to the selected index before
        // storing it.
        this.sensorTypeCount = 3;
        this.sensorTypeNames = new String[this.sensorTypeCount];
        this.sensorTypeNames[0] = "Температура";
        this.sensorTypeNames[1] = "Влажность";
        this.sensorTypeNames[2] = "Давление";
        // The MIDP command types used are OK 4, CANCEL 3, SCREEN 1, ITEM 8, BACK 2 and EXIT 7.
        // Each Command object is shared by many screens, so commandAction tells uses apart by the
        // displayable as well as by reference to the command.
        this.yesCommand = new Command("Да", 4, 0);
        this.noCommand = new Command("Нет", 3, 0);
        this.pollCommand = new Command("Опрос", 1, 0);
        this.selectCommand = new Command("Выбрать", 8, 0);
        this.backCommand = new Command("Возврат", 2, 0);
        this.controlCommand = new Command("Управление", 1, 0);
        this.settingsCommand = new Command("Настройка", 1, 0);
        this.journalCommand = new Command("Журнал", 1, 0);
        this.clearCommand = new Command("Очистить", 1, 0);
        this.aboutCommand = new Command("О программе", 1, 0);
        this.exitCommand = new Command("Выход", 7, 0);
        this.mainForm = new Form("Состояние");
        this.mainForm.addCommand(this.pollCommand);
        this.mainForm.addCommand(this.controlCommand);
        this.mainForm.addCommand(this.journalCommand);
        this.mainForm.addCommand(this.settingsCommand);
        this.mainForm.addCommand(this.aboutCommand);
        this.mainForm.addCommand(this.exitCommand);
        this.mainForm.setCommandListener(this);
        // List type 3 is IMPLICIT. setSelectCommand makes a selection fire selectCommand, and the
        // select branches also accept List.SELECT_COMMAND for lists that have no select command
        // set.
        this.settingsList = new List("Настройка", 3, this.menuItems, null);
        this.settingsList.addCommand(this.backCommand);
        this.settingsList.setSelectCommand(this.selectCommand);
        this.settingsList.setCommandListener(this);
        this.connectionList = new List("Связь", 3, this.settingsNames, null);
        this.connectionList.addCommand(this.backCommand);
        this.connectionList.setSelectCommand(this.selectCommand);
        this.connectionList.setCommandListener(this);
        this.defaultsForm = new Form("Загрузка настроек");
        // Constraint 131072 is UNEDITABLE, so the field works as a read-only warning text on a
        // confirmation form.
        TextField textField = new TextField("Внимание!", "Сейчас будет выполнена загрузка настроек по умолчанию", 60, 131072);
        this.defaultsForm.append(textField);
        this.defaultsForm.addCommand(this.yesCommand);
        this.defaultsForm.addCommand(this.noCommand);
        this.defaultsForm.setCommandListener(this);
        this.clearJournalForm = new Form("Очистка журнала");
        TextField textField2 = new TextField("Внимание!", "Сейчас будет выполнена очистка журнала", 60, 131072);
        this.clearJournalForm.append(textField2);
        this.clearJournalForm.addCommand(this.yesCommand);
        this.clearJournalForm.addCommand(this.noCommand);
        this.clearJournalForm.setCommandListener(this);
        // No sensors and no journal entries until settings are loaded and a journal is written.
        this.sensorNames = new String[0];
        this.journalDates = new String[0];
        // A single placeholder switch gives the control list one entry before any settings are
        // read; loadSettings or the defaults replace it.
        this.switchCount = 1;
        this.switchNames = new String[this.switchCount];
        this.switchNames[0] = "Устройство 1";
        this.switchIcons = new Image[this.switchCount];
        this.switchIcons[0] = this.unknownIcon;
        // Unlike most lists here, controlList is created once and refilled in place by
        // rebuildControlList, so a reference to it obtained through getControlList keeps showing
        // current content.
        this.controlList = new List("Управление", 3, this.switchNames, this.switchIcons);
        this.controlList.addCommand(this.selectCommand);
        this.controlList.addCommand(this.backCommand);
        this.controlList.setSelectCommand(this.selectCommand);
        this.controlList.setCommandListener(this);
        this.commandForm = new Form("Передача команд управления");
        TextField textField3 = new TextField("Внимание!", "Были изменены состояния выключателей. Выполнить команды управления?", 70, 131072);
        this.commandForm.append(textField3);
        this.commandForm.addCommand(this.yesCommand);
        this.commandForm.addCommand(this.noCommand);
        this.commandForm.setCommandListener(this);
        // These values remain in effect when no settings record exists; startApp opens the receive
        // port from receivePort.
        this.phone = new String("+70000000000");
        this.commandPort = new String("56045");
        this.password = new String("12345678");
        this.receivePort = new String("56044");
        this.sendPort = new String("56047");
    }

    /**
     * Called by the messaging implementation with the connection that has a message waiting.
     * Nothing is read here: the event is passed to the receiver through signal, and events for any
     * other connection are ignored.
     */
    @Override // javax.wireless.messaging.MessageListener
    public void notifyIncomingMessage(MessageConnection conn) {
        if (conn == this.messageConnection) {
            this.receiver.signal();
        }
    }

    /**
     * Reads settings first so that the receive port comes from the stored record. If opening the
     * connection or starting the receiver fails, only a console line is printed and the main form
     * is still shown.
     */
    public void startApp() {
        loadSettings();
        try {
            this.messageConnection = (MessageConnection) Connector.open("sms://:" + this.receivePort);
            this.done = false;
            this.receiver = new MessageReceiver(this);
            new Thread(this.receiver).start();
            // Set last, as a message already queued is signalled to the receiver at once.
            this.messageConnection.setMessageListener(this);
        } catch (Exception e) {
            System.out.println("Exception");
        }
        this.display.setCurrent(this.mainForm);
    }

    /**
     * Each pause appends one more StringItem to the main form. It stays there until
     * rebuildMainForm clears the form.
     */
    public void pauseApp() {
        StringItem pauseString = new StringItem("app.", "pause?");
        this.mainForm.append(pauseString);
        this.display.setCurrent(this.mainForm);
    }

    /**
     * The listener is removed before closing, so no further notification arrives for a closed
     * connection. An IOException from close is ignored.
     */
    public void destroyApp(boolean unconditional) {
        this.done = true;
        try {
            if (this.messageConnection != null) {
                this.messageConnection.setMessageListener(null);
                this.messageConnection.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Branches are tested in order and only the first match runs. The exit, poll, about, journal,
     * control and settings tests, and the last Back test, look only at the command, so they fire
     * from any screen that has it. The other tests call equals on the non-null displayable, so
     * fields still null from screens never opened cannot match.
     */
    @Override // javax.microedition.lcdui.CommandListener
    public void commandAction(Command command, Displayable displayable) {
        // Shared by the poll and send-command branches: it starts true and is cleared by a failed
        // open or a failed send, and the alert text follows it.
        boolean smsResult = true;
        if (command == this.exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == this.pollCommand) {
            // Before settings are loaded, poll does nothing, without any message.
            if (this.settingsLoaded) {
                MessageConnection conn = null;
                try {
                    // Opened on the send port only to create and send one message, then closed
                    // below whatever happened. A failed open also puts a ticker on the main form
                    // suggesting a different send port.
                    conn = (MessageConnection) Connector.open("sms://:" + this.sendPort);
                } catch (Exception e) {
                    System.out.println("Exception1");
                    this.ticker = new Ticker("Невозможно отправить сообщение. Попробуйте изменить исходящий порт отправки");
                    this.mainForm.setTicker(this.ticker);
                    smsResult = false;
                }
                if (smsResult) {
                    TextMessage tmessage = (TextMessage) conn.newMessage("text");
                    tmessage.setAddress("sms://" + this.phone + ":" + this.commandPort);
                    // Query payload format: a protocol marker, Q, then the password, each followed
                    // by a semicolon; a password abc gives 1;Q;abc;.
                    tmessage.setPayloadText("1;Q;" + this.password + ";");
                    try {
                        conn.send(tmessage);
                    } catch (Exception e2) {
                        System.out.println("Exception2");
                        smsResult = false;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e3) {
                        System.out.println("Exception3");
                    }
                }
                // An Alert set without a next screen returns, after its two-second timeout, to the
                // screen that was current before it.
                Alert msgAlert = new Alert("Сообщение");
                msgAlert.setType(AlertType.INFO);
                msgAlert.setTimeout(2000);
                msgAlert.setString(smsResult ? "Запрос успешно отправлен" : "Ошибка отправки запроса");
                this.display.setCurrent(msgAlert);
            }
        } else if (command == this.aboutCommand) {
            // Rebuilt on every open, so items never accumulate from earlier visits.
            this.aboutForm = new Form("О программе");
            StringItem stringItem0 = new StringItem("Автор: ", "Иванов И.И.");
            this.aboutForm.append(stringItem0);
            StringItem stringItem1 = new StringItem("Старт проекта: ", "2009");
            this.aboutForm.append(stringItem1);
            StringItem stringItem2 = new StringItem("Поддержка: ", "http://www.support.example", 1);
            this.aboutForm.append(stringItem2);
            StringItem stringItem3 = new StringItem("Версия программы: ", getAppProperty("MIDlet-Version"));
            this.aboutForm.append(stringItem3);
            StringItem stringItem5 = new StringItem("Дата создания: ", "07/03/2011");
            this.aboutForm.append(stringItem5);
            this.aboutForm.addCommand(this.yesCommand);
            this.aboutForm.addCommand(this.backCommand);
            this.aboutForm.setCommandListener(this);
            this.display.setCurrent(this.aboutForm);
        } else if (displayable.equals(this.aboutForm) && command == this.yesCommand) {
            try {
                platformRequest("http://www.support.example");
            } catch (Exception e4) {
                System.out.println("Exception4");
            }
        } else if (displayable.equals(this.aboutForm) && command == this.backCommand) {
            this.display.setCurrent(this.mainForm);
        } else if (displayable.equals(this.controlList) && command == this.backCommand) {
            // Pending switch changes divert Back to the send confirmation; with none, the user
            // returns to the main form directly.
            if (this.outputsChanged) {
                this.display.setCurrent(this.commandForm);
            } else {
                this.display.setCurrent(this.mainForm);
            }
        } else if (displayable.equals(this.controlList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            this.selectedControl = this.controlList.getSelectedIndex();
            // No select command is set on this list, so an implicit selection arrives as
            // List.SELECT_COMMAND, which the next branch accepts.
            this.stateList = new List(this.switchNames[this.selectedControl], 3, this.stateNames, null);
            this.stateList.addCommand(this.backCommand);
            this.stateList.setCommandListener(this);
            this.display.setCurrent(this.stateList);
        } else if (displayable.equals(this.stateList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            switch (this.stateList.getSelectedIndex()) {
                case 0:
                    // On is applied unless the switch already shows powerOnIcon. Example: a switch
                    // showing unknownIcon or toPowerOffIcon becomes toPowerOnIcon and
                    // outputsChanged turns true, while one already reported on is left alone and
                    // no change is recorded.
                    if (this.switchIcons[this.selectedControl] != this.powerOnIcon) {
                        this.switchIcons[this.selectedControl] = this.toPowerOnIcon;
                        this.outputsChanged = true;
                        // controlList does not follow switchIcons by itself, so it is refilled to
                        // show the new icon.
                        rebuildControlList();
                        break;
                    }
                    break;
                case 1:
                    if (this.switchIcons[this.selectedControl] != this.powerOffIcon) {
                        this.switchIcons[this.selectedControl] = this.toPowerOffIcon;
                        this.outputsChanged = true;
                        rebuildControlList();
                        break;
                    }
                    break;
            }
            this.display.setCurrent(this.controlList);
        } else if (displayable.equals(this.settingsList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            switch (this.settingsList.getSelectedIndex()) {
                case 0:
                    this.display.setCurrent(this.connectionList);
                    break;
                case 1:
                    this.sensorCountForm = new Form("Датчики");
                    String sens_count_str = String.valueOf(this.sensorCount);
                    // Constraint 2 is NUMERIC, and the field holds at most three characters.
                    TextField stext = new TextField("Количество датчиков", sens_count_str, 3, 2);
                    this.sensorCountForm.append(stext);
                    this.sensorCountForm.addCommand(this.yesCommand);
                    this.sensorCountForm.addCommand(this.noCommand);
                    this.sensorCountForm.setCommandListener(this);
                    this.display.setCurrent(this.sensorCountForm);
                    break;
                case 2:
                    // Built from the current names each time; before any settings are read,
                    // sensorNames is the empty array from the constructor, so the list is empty.
                    this.sensorList = new List("Датчики", 3, this.sensorNames, null);
                    this.sensorList.addCommand(this.backCommand);
                    this.sensorList.setSelectCommand(this.selectCommand);
                    this.sensorList.setCommandListener(this);
                    this.display.setCurrent(this.sensorList);
                    break;
                case 3:
                    this.switchCountForm = new Form("Выключатели");
                    String swit_count_str = String.valueOf(this.switchCount);
                    TextField stext2 = new TextField("Количество выключателей", swit_count_str, 3, 2);
                    this.switchCountForm.append(stext2);
                    this.switchCountForm.addCommand(this.yesCommand);
                    this.switchCountForm.addCommand(this.noCommand);
                    this.switchCountForm.setCommandListener(this);
                    this.display.setCurrent(this.switchCountForm);
                    break;
                case 4:
                    this.switchList = new List("Выключатели", 3, this.switchNames, null);
                    this.switchList.addCommand(this.backCommand);
                    this.switchList.setSelectCommand(this.selectCommand);
                    this.switchList.setCommandListener(this);
                    this.display.setCurrent(this.switchList);
                    break;
                case 5:
                    this.display.setCurrent(this.defaultsForm);
                    break;
                case 6:
                    this.deleteSettingsForm = new Form("Удаление настроек");
                    TextField dtext = new TextField("Внимание!", "Настройки программы будут удалены. Удалить?", 60, 131072);
                    this.deleteSettingsForm.append(dtext);
                    this.deleteSettingsForm.addCommand(this.yesCommand);
                    this.deleteSettingsForm.addCommand(this.noCommand);
                    this.deleteSettingsForm.setCommandListener(this);
                    this.display.setCurrent(this.deleteSettingsForm);
                    break;
            }
        } else if (displayable.equals(this.deleteSettingsForm) && command == this.yesCommand) {
            // Only the record store is removed; names, counts and connection values in memory stay
            // as they are until the next load.
            deleteSettings();
            this.display.setCurrent(this.mainForm);
            Alert msgAlert2 = new Alert("Сообщение");
            msgAlert2.setType(AlertType.INFO);
            msgAlert2.setTimeout(2000);
            msgAlert2.setString("Настройки удалены");
            this.display.setCurrent(msgAlert2);
        } else if (displayable.equals(this.deleteSettingsForm) && command == this.noCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.connectionList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            switch (this.connectionList.getSelectedIndex()) {
                case 0:
                    this.phoneForm = new Form("Устройство");
                    // Constraint 3 is PHONENUMBER; twelve characters fit a plus sign and eleven
                    // digits, the shape of the default number.
                    TextField ptext = new TextField("Телефон", this.phone, 12, 3);
                    this.phoneForm.append(ptext);
                    this.phoneForm.addCommand(this.yesCommand);
                    this.phoneForm.addCommand(this.noCommand);
                    this.phoneForm.setCommandListener(this);
                    this.display.setCurrent(this.phoneForm);
                    break;
                case 1:
                    this.commandPortForm = new Form("Устройство");
                    TextField ctext = new TextField("Порт", this.commandPort, 5, 2);
                    this.commandPortForm.append(ctext);
                    this.commandPortForm.addCommand(this.yesCommand);
                    this.commandPortForm.addCommand(this.noCommand);
                    this.commandPortForm.setCommandListener(this);
                    this.display.setCurrent(this.commandPortForm);
                    break;
                case 2:
                    this.passwordForm = new Form("Устройство");
                    // Constraint 0 is ANY, limited to eight characters.
                    TextField ptext2 = new TextField("Пароль", this.password, 8, 0);
                    this.passwordForm.append(ptext2);
                    this.passwordForm.addCommand(this.yesCommand);
                    this.passwordForm.addCommand(this.noCommand);
                    this.passwordForm.setCommandListener(this);
                    this.display.setCurrent(this.passwordForm);
                    break;
                case 3:
                    this.receivePortForm = new Form("Телефон");
                    TextField rptext = new TextField("Порт приёма", this.receivePort, 5, 2);
                    this.receivePortForm.append(rptext);
                    this.receivePortForm.addCommand(this.yesCommand);
                    this.receivePortForm.addCommand(this.noCommand);
                    this.receivePortForm.setCommandListener(this);
                    this.display.setCurrent(this.receivePortForm);
                    break;
                case 4:
                    this.sendPortForm = new Form("Телефон");
                    TextField sptext = new TextField("Порт отправки", this.sendPort, 5, 2);
                    this.sendPortForm.append(sptext);
                    this.sendPortForm.addCommand(this.yesCommand);
                    this.sendPortForm.addCommand(this.noCommand);
                    this.sendPortForm.setCommandListener(this);
                    this.display.setCurrent(this.sendPortForm);
                    break;
            }
        } else if (displayable.equals(this.connectionList) && command == this.backCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.phoneForm) && command == this.noCommand) {
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.phoneForm) && command == this.yesCommand) {
            // Each connection Yes branch stores the field only when it differs from the current
            // value. The new value lives in memory until the save prompt on leaving the settings
            // list.
            String text_input = ((TextField) this.phoneForm.get(0)).getString();
            if (text_input.compareTo(this.phone) != 0) {
                this.phone = text_input;
                this.settingsChanged = true;
            }
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.commandPortForm) && command == this.noCommand) {
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.commandPortForm) && command == this.yesCommand) {
            String text_input2 = ((TextField) this.commandPortForm.get(0)).getString();
            if (text_input2.compareTo(this.commandPort) != 0) {
                this.commandPort = text_input2;
                this.settingsChanged = true;
            }
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.passwordForm) && command == this.noCommand) {
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.passwordForm) && command == this.yesCommand) {
            String text_input3 = ((TextField) this.passwordForm.get(0)).getString();
            if (text_input3.compareTo(this.password) != 0) {
                this.password = text_input3;
                this.settingsChanged = true;
            }
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.receivePortForm) && command == this.noCommand) {
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.receivePortForm) && command == this.yesCommand) {
            String text_input4 = ((TextField) this.receivePortForm.get(0)).getString();
            if (text_input4.compareTo(this.receivePort) != 0) {
                this.receivePort = text_input4;
                this.settingsChanged = true;
            }
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.sendPortForm) && command == this.noCommand) {
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.sendPortForm) && command == this.yesCommand) {
            String text_input5 = ((TextField) this.sendPortForm.get(0)).getString();
            if (text_input5.compareTo(this.sendPort) != 0) {
                this.sendPort = text_input5;
                this.settingsChanged = true;
            }
            this.display.setCurrent(this.connectionList);
        } else if (displayable.equals(this.sensorCountForm) && command == this.yesCommand) {
            TextField scform = (TextField) this.sensorCountForm.get(0);
            String text_input6 = scform.getString();
            // An empty field keeps the current count. Example: going from 3 to 5 copies the first
            // three sensors, since cicle_count is the smaller of the two counts, and adds two
            // placeholder sensors of type 1 with value ?? and a leading space; going from 5 to 2
            // keeps the first two and drops the rest.
            int current_scount = text_input6.length() == 0 ? this.sensorCount : Integer.parseInt(text_input6);
            if (current_scount != this.sensorCount) {
                String[] mNames = new String[current_scount];
                int[] mTypes = new int[current_scount];
                String[] mValues = new String[current_scount];
                int cicle_count = current_scount > this.sensorCount ? this.sensorCount : current_scount;
                for (int i = 0; i != cicle_count; i++) {
                    mNames[i] = new String(this.sensorNames[i]);
                    mTypes[i] = this.sensorTypes[i];
                    mValues[i] = new String(this.sensorValues[i]);
                }
                if (current_scount > this.sensorCount) {
                    for (int i2 = 0; i2 != current_scount - this.sensorCount; i2++) {
                        mNames[this.sensorCount + i2] = new String("Датчик...");
                        mTypes[this.sensorCount + i2] = 1;
                        mValues[this.sensorCount + i2] = new String(" ???");
                    }
                }
                // The resized temporaries are copied into fresh arrays, so sensorNames,
                // sensorTypes and sensorValues all end up with the new length.
                this.sensorCount = current_scount;
                this.sensorNames = new String[this.sensorCount];
                this.sensorTypes = new int[this.sensorCount];
                this.sensorValues = new String[this.sensorCount];
                // Units start empty; rebuildMainForm fills them from the types.
                this.sensorUnits = new String[this.sensorCount];
                for (int i3 = 0; i3 != this.sensorCount; i3++) {
                    this.sensorNames[i3] = new String(mNames[i3]);
                    this.sensorTypes[i3] = mTypes[i3];
                    this.sensorValues[i3] = new String(mValues[i3]);
                }
                // Redraws the main form so the new or dropped sensors appear at once, and fills
                // the unit array just allocated.
                rebuildMainForm();
                this.settingsChanged = true;
            }
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.sensorCountForm) && command == this.noCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.sensorList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            this.selectedSensor = this.sensorList.getSelectedIndex();
            // The title uses the zero-based index, so the first sensor is shown as number 0, while
            // the switch form below adds one.
            this.sensorNameForm = new Form("Датчик " + this.selectedSensor);
            TextField snf_name = new TextField("Наименование", this.sensorList.getString(this.selectedSensor), 20, 0);
            this.sensorNameForm.append(snf_name);
            this.sensorNameForm.addCommand(this.yesCommand);
            this.sensorNameForm.addCommand(this.noCommand);
            this.sensorNameForm.setCommandListener(this);
            this.display.setCurrent(this.sensorNameForm);
        } else if (displayable.equals(this.sensorNameForm) && command == this.yesCommand) {
            TextField text_input7 = (TextField) this.sensorNameForm.get(0);
            String sname_form = text_input7.getString();
            // Read from sensorList, which is still the list the form was opened from, so it
            // matches selectedSensor.
            this.editedSensor = this.sensorList.getSelectedIndex();
            if (sname_form.compareTo(this.sensorNames[this.editedSensor]) != 0) {
                this.sensorNames[this.editedSensor] = text_input7.getString();
                this.settingsChanged = true;
                rebuildMainForm();
            }
            // Rebuilt so the new name shows. The type list then opens whether or not the name
            // changed, so confirming a name always leads on to choosing a type.
            this.sensorList = new List("Датчики", 3, this.sensorNames, null);
            this.sensorList.addCommand(this.backCommand);
            this.sensorList.setSelectCommand(this.selectCommand);
            this.sensorList.setCommandListener(this);
            this.sensorTypeList = new List("Тип дачтика", 3, this.sensorTypeNames, null);
            this.sensorTypeList.addCommand(this.backCommand);
            this.sensorTypeList.setSelectCommand(this.selectCommand);
            this.sensorTypeList.setCommandListener(this);
            this.display.setCurrent(this.sensorTypeList);
        } else if (displayable.equals(this.sensorTypeList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            // Example: choosing the second entry, index 1, stores type code 2; choosing the type
            // already set changes nothing and does not mark the settings as changed.
            if (this.sensorTypes[this.editedSensor] != this.sensorTypeList.getSelectedIndex() + 1) {
                this.sensorTypes[this.editedSensor] = this.sensorTypeList.getSelectedIndex() + 1;
                this.settingsChanged = true;
                rebuildMainForm();
            }
            this.display.setCurrent(this.sensorList);
        } else if (displayable.equals(this.sensorTypeList) && command == this.backCommand) {
            this.display.setCurrent(this.sensorList);
        } else if (displayable.equals(this.sensorNameForm) && command == this.noCommand) {
            this.display.setCurrent(this.sensorList);
        } else if (displayable.equals(this.switchList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            int switch_num = this.switchList.getSelectedIndex();
            // Numbered from 1 in the title, so the first switch is shown as number 1.
            this.switchNameForm = new Form("Выключатель " + (switch_num + 1));
            TextField snf_name2 = new TextField("Наименование", this.switchList.getString(switch_num), 20, 0);
            this.switchNameForm.append(snf_name2);
            this.switchNameForm.addCommand(this.yesCommand);
            this.switchNameForm.addCommand(this.noCommand);
            this.switchNameForm.setCommandListener(this);
            this.display.setCurrent(this.switchNameForm);
        } else if (displayable.equals(this.switchNameForm) && command == this.yesCommand) {
            TextField text_input8 = (TextField) this.switchNameForm.get(0);
            String swname_form = text_input8.getString();
            this.editedSwitch = this.switchList.getSelectedIndex();
            if (swname_form.compareTo(this.switchNames[this.editedSwitch]) != 0) {
                // rebuildControlList is needed here because the control list labels are the switch
                // names.
                this.switchNames[this.editedSwitch] = text_input8.getString();
                this.settingsChanged = true;
                rebuildControlList();
            }
            this.switchList = new List("Выключатели", 3, this.switchNames, null);
            this.switchList.addCommand(this.backCommand);
            this.switchList.setSelectCommand(this.selectCommand);
            this.switchList.setCommandListener(this);
            this.display.setCurrent(this.switchList);
        } else if (displayable.equals(this.switchNameForm) && command == this.noCommand) {
            // No on the switch name form returns to the settings menu rather than to the switch
            // list.
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.switchCountForm) && command == this.yesCommand) {
            TextField scform2 = (TextField) this.switchCountForm.get(0);
            String text_input9 = scform2.getString();
            // Same resize as for sensors: existing switches keep their name and icon, and new ones
            // get a placeholder name and unknownIcon. Example: 2 to 4 copies two entries and adds
            // two placeholders.
            int current_swcount = text_input9.length() == 0 ? this.switchCount : Integer.parseInt(text_input9);
            if (current_swcount != this.switchCount) {
                String[] mSwitchNames = new String[current_swcount];
                Image[] mSwitchIcons = new Image[current_swcount];
                int cicle_count2 = current_swcount > this.switchCount ? this.switchCount : current_swcount;
                for (int i4 = 0; i4 != cicle_count2; i4++) {
                    mSwitchNames[i4] = new String(this.switchNames[i4]);
                    mSwitchIcons[i4] = this.switchIcons[i4];
                }
                if (current_swcount > this.switchCount) {
                    for (int i5 = 0; i5 != current_swcount - this.switchCount; i5++) {
                        mSwitchNames[this.switchCount + i5] = new String("Выключатель");
                        mSwitchIcons[this.switchCount + i5] = this.unknownIcon;
                    }
                }
                this.switchCount = current_swcount;
                this.switchNames = new String[this.switchCount];
                this.switchIcons = new Image[this.switchCount];
                for (int i6 = 0; i6 != this.switchCount; i6++) {
                    this.switchNames[i6] = new String(mSwitchNames[i6]);
                    this.switchIcons[i6] = mSwitchIcons[i6];
                }
                rebuildControlList();
                this.settingsChanged = true;
            }
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.switchCountForm) && command == this.noCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.sensorList) && command == this.backCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.switchList) && command == this.backCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (command == this.journalCommand) {
            // loadJournal refreshes the arrays from the store. If the store does not exist its
            // exception is swallowed and the arrays keep their previous contents, which start out
            // empty.
            loadJournal();
            this.journalList = new List("Просмотр журнала", 3, this.journalDates, null);
            this.journalList.addCommand(this.selectCommand);
            this.journalList.addCommand(this.clearCommand);
            this.journalList.addCommand(this.backCommand);
            this.journalList.setCommandListener(this);
            this.display.setCurrent(this.journalList);
        } else if (displayable.equals(this.journalList) && (command == this.selectCommand || command == List.SELECT_COMMAND)) {
            this.recordForm = new Form("Просмотр записи");
            // The same selected index picks the date and the text from the two parallel arrays.
            TextField dtext2 = new TextField("Дата:", this.journalDates[this.journalList.getSelectedIndex()], 60, 131072);
            this.recordForm.append(dtext2);
            TextField dtext3 = new TextField("Запись:", this.journalTexts[this.journalList.getSelectedIndex()], 60, 131072);
            this.recordForm.append(dtext3);
            this.recordForm.addCommand(this.backCommand);
            this.recordForm.setCommandListener(this);
            this.display.setCurrent(this.recordForm);
        } else if (displayable.equals(this.journalList) && command == this.clearCommand) {
            this.display.setCurrent(this.clearJournalForm);
        } else if (displayable.equals(this.clearJournalForm) && command == this.yesCommand) {
            // The store is deleted and then one entry recording the clear is written, so right
            // after clearing the journal holds a single record.
            eraseJournal();
            saveJournal(2, "Журнал очищен");
            this.display.setCurrent(this.mainForm);
            Alert msgAlert3 = new Alert("Сообщение");
            msgAlert3.setType(AlertType.INFO);
            msgAlert3.setTimeout(2000);
            msgAlert3.setString("Журнал очищен");
            this.display.setCurrent(msgAlert3);
        } else if (displayable.equals(this.clearJournalForm) && command == this.noCommand) {
            this.display.setCurrent(this.journalList);
        } else if (command == this.controlCommand) {
            if (this.settingsLoaded) {
                this.display.setCurrent(this.controlList);
            }
        } else if (command == this.settingsCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.stateList) && command == this.backCommand) {
            this.display.setCurrent(this.controlList);
        } else if (displayable.equals(this.defaultsForm) && command == this.yesCommand) {
            // The load-error ticker is removed because defaults are now in memory and stored.
            saveDefaultSettings();
            this.mainForm.setTicker(null);
            this.display.setCurrent(this.mainForm);
            Alert msgAlert4 = new Alert("Сообщение");
            msgAlert4.setType(AlertType.INFO);
            msgAlert4.setTimeout(2000);
            msgAlert4.setString("Установлены настройки по умолчанию");
            this.display.setCurrent(msgAlert4);
        } else if (displayable.equals(this.defaultsForm) && command == this.noCommand) {
            this.display.setCurrent(this.settingsList);
        } else if (displayable.equals(this.settingsList) && command == this.backCommand) {
            // Leaving the settings menu either asks to save pending edits or returns straight to
            // the main form.
            if (this.settingsChanged) {
                this.saveSettingsForm = new Form("Сохранение настроек");
                TextField stext3 = new TextField("Внимание!", "Были изменены настройки. Сохранить?", 60, 131072);
                this.saveSettingsForm.append(stext3);
                this.saveSettingsForm.addCommand(this.yesCommand);
                this.saveSettingsForm.addCommand(this.noCommand);
                this.saveSettingsForm.setCommandListener(this);
                this.display.setCurrent(this.saveSettingsForm);
            } else {
                this.display.setCurrent(this.mainForm);
            }
        } else if (displayable.equals(this.saveSettingsForm) && command == this.yesCommand) {
            // saveSettings writes the journal entry itself once the record is stored.
            boolean saved = saveSettings();
            // A failed save keeps the flag set, so the next Back from settings asks again.
            this.settingsChanged = !saved;
            this.display.setCurrent(this.mainForm);
            Alert msgAlert5 = new Alert("Сообщение");
            msgAlert5.setType(AlertType.INFO);
            msgAlert5.setTimeout(2000);
            msgAlert5.setString(saved ? "Настройки сохранены" : "Ошибка записи настроек");
            this.display.setCurrent(msgAlert5);
        } else if (displayable.equals(this.saveSettingsForm) && command == this.noCommand) {
            // Reloading replaces the edited values with the stored ones. If no record can be read,
            // both counts stay at 0 and the error ticker is shown.
            this.settingsChanged = false;
            loadSettings();
            this.display.setCurrent(this.mainForm);
        } else if (displayable.equals(this.commandForm) && command == this.yesCommand) {
            // The main form is set first so that the result alert, shown afterwards, returns to
            // it.
            this.display.setCurrent(this.mainForm);
            MessageConnection conn2 = null;
            try {
                conn2 = (MessageConnection) Connector.open("sms://:" + this.sendPort);
            } catch (Exception e5) {
                System.out.println("Exception1");
                this.ticker = new Ticker("Невозможно отправить сообщение. Попробуйте изменить исходящий порт отправки");
                this.mainForm.setTicker(this.ticker);
                smsResult = false;
            }
            if (smsResult) {
                TextMessage tmessage2 = (TextMessage) conn2.newMessage("text");
                tmessage2.setAddress("sms://" + this.phone + ":" + this.commandPort);
                // One state per switch: 1 = on, 0 = off, - = unchanged; padded to 8 switches
                String request3 = "1;E;";
                for (int i7 = 0; i7 != this.switchCount; i7++) {
                    if (this.switchIcons[i7] == this.toPowerOnIcon || this.switchIcons[i7] == this.powerOnIcon) {
                        request3 = new String(request3.concat("1;"));
                    } else if (this.switchIcons[i7] == this.toPowerOffIcon || this.switchIcons[i7] == this.powerOffIcon) {
                        request3 = new String(request3.concat("0;"));
                    } else {
                        request3 = new String(request3.concat("-;"));
                    }
                }
                for (int i8 = this.switchCount; i8 < 8; i8++) {
                    request3 = new String(request3.concat("-;"));
                }
                tmessage2.setPayloadText(request3);
                try {
                    conn2.send(tmessage2);
                } catch (Exception e6) {
                    System.out.println("Exception2");
                    smsResult = false;
                }
            }
            if (conn2 != null) {
                try {
                    conn2.close();
                } catch (Exception e7) {
                    System.out.println("Exception3");
                }
            }
            Alert msgAlert6 = new Alert("Сообщение");
            msgAlert6.setType(AlertType.INFO);
            msgAlert6.setTimeout(2000);
            msgAlert6.setString(smsResult ? "Запрос успешно отправлен" : "Ошибка отправки запроса");
            this.display.setCurrent(msgAlert6);
        } else if (displayable.equals(this.commandForm) && command == this.noCommand) {
            this.display.setCurrent(this.mainForm);
        } else if (command == this.backCommand) {
            this.display.setCurrent(this.mainForm);
        }
    }

    /**
     * Appends one record laid out as a format byte 1, the record type byte, the current time in
     * milliseconds and the message in modified UTF-8. The store is created if missing. Any failure
     * is swallowed, so a lost journal entry is not reported to the caller.
     */
    public static void saveJournal(int rec_type, String message) {
        byte[] jdata;
        Date cdate = new Date();
        DataOutputStream journalData = null;
        ByteArrayOutputStream b = null;
        try {
            b = new ByteArrayOutputStream();
            journalData = new DataOutputStream(b);
            journalData.write(1);
            journalData.write(rec_type);
            journalData.writeLong(cdate.getTime());
            journalData.writeUTF(message);
            jdata = b.toByteArray();
            // Closed in the finally block so the store is not left open when addRecord throws.
            RecordStore rs = RecordStore.openRecordStore("Journal", true);
            try {
                rs.addRecord(jdata, 0, jdata.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (journalData != null) {
                    journalData.close();
                }
                if (b != null) {
                    b.close();
                }
            } catch (IOException e2) {
            }
            return;
        } catch (Throwable th) {
            try {
                if (journalData != null) {
                    journalData.close();
                }
                if (b != null) {
                    b.close();
                }
            } catch (IOException e3) {
            }
            throw th;
        }
        // Reached only on success; the earlier paths close the streams themselves and then return
        // or rethrow.
        try {
            journalData.close();
            b.close();
        } catch (IOException e4) {
        }
    }

    /**
     * Reads records by id 1 to getNumRecords into slots 0 and up, so it relies on record ids being
     * consecutive from 1. A record with an unknown format byte leaves its slot null and puts a
     * warning ticker on the main form; an exception partway leaves the remaining slots null.
     */
    public void loadJournal() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Journal", false);
            try {
                this.journalSize = rs.getNumRecords();
                this.journalDates = new String[this.journalSize];
                this.journalTexts = new String[this.journalSize];
                for (int i = 0; i != this.journalSize; i++) {
                    byte[] jdata;
                    if ((jdata = rs.getRecord(i + 1)) != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(jdata);
                        DataInputStream dis = new DataInputStream(bais);
                        try {
                            int mode = dis.read();
                            if (mode == 1) {
                                // Skips the record type byte, which is not shown.
                                dis.read();
                                // Date.toString gives the text used both as the list label and as
                                // the date field of the record view.
                                this.journalDates[i] = new Date(dis.readLong()).toString();
                                this.journalTexts[i] = dis.readUTF();
                            } else {
                                this.ticker = new Ticker("Неизвестный формат записей в журнале. Обновите ПО или очистите журнал.");
                                this.mainForm.setTicker(this.ticker);
                            }
                        } finally {
                            bais.close();
                            dis.close();
                        }
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the whole store; the next saveJournal creates it again because it opens with create
     * set to true.
     */
    public static void eraseJournal() {
        try {
            RecordStore.deleteRecordStore("Journal");
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Serialises the current settings as version 2, the layout that loadSettings reads with a
     * password field. Counts are written as single bytes, so only their low 8 bits survive: 300
     * sensors would read back as 44. Returns false when the record could not be written, in which
     * case the store, deleted first, may be gone.
     */
    public boolean saveSettings() {
        // Set before serialising, so the in-memory version matches the record being written.
        this.settingsVersion = 2;
        byte[] data;
        DataOutputStream os = null;
        ByteArrayOutputStream b = null;
        try {
            b = new ByteArrayOutputStream();
            os = new DataOutputStream(b);
            os.write(this.settingsVersion);
            os.writeUTF(this.phone);
            os.writeUTF(this.commandPort);
            os.writeUTF(this.password);
            os.writeUTF(this.receivePort);
            os.writeUTF(this.sendPort);
            os.write(this.sensorCount);
            for (int i = 0; i != this.sensorCount; i++) {
                os.write(this.sensorTypes[i]);
                os.writeUTF(this.sensorNames[i]);
            }
            os.write(this.switchCount);
            for (int i2 = 0; i2 != this.switchCount; i2++) {
                os.writeUTF(this.switchNames[i2]);
            }
            data = b.toByteArray();
            // The old store is deleted before the new one is opened, so a failure after this point
            // can leave no settings record at all.
            deleteSettings();
            RecordStore rs = RecordStore.openRecordStore("Settings", true);
            try {
                if (rs.getNumRecords() != 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
                // Journalled only after the record was added or replaced.
                saveJournal(2, "Настройки сохранены");
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (os != null) {
                    os.close();
                }
                if (b != null) {
                    b.close();
                }
            } catch (IOException e2) {
            }
            return false;
        } catch (Throwable th) {
            try {
                if (os != null) {
                    os.close();
                }
                if (b != null) {
                    b.close();
                }
            } catch (IOException e3) {
            }
            throw th;
        }
        try {
            os.close();
            b.close();
        } catch (IOException e4) {
        }
        return true;
    }

    /**
     * Both counts are reset first, so any failure leaves no sensors or switches counted. The
     * record read is id 1, laid out as version byte, phone, device port, a password only when the
     * version is above 1, receive port, send port, a sensor count byte with a type byte and name
     * per sensor, then a switch count byte with a name per switch.
     */
    public void loadSettings() {
        this.sensorCount = 0;
        this.switchCount = 0;
        byte[] data;
        try {
            // Opening with create set to false throws when the store does not exist, which lands
            // in the catch and shows the load-error ticker.
            RecordStore rs = RecordStore.openRecordStore("Settings", false);
            try {
                if (rs.getNumRecords() != 0 && (data = rs.getRecord(1)) != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream is = new DataInputStream(bais);
                    try {
                        this.settingsVersion = is.read();
                        this.phone = is.readUTF();
                        this.commandPort = is.readUTF();
                        // A version 1 record, as written by saveDefaultSettings, has no password,
                        // so the password already in memory is kept.
                        if (this.settingsVersion > 1) {
                            this.password = is.readUTF();
                        }
                        this.receivePort = is.readUTF();
                        this.sendPort = is.readUTF();
                        // The count is a single byte, 0 to 255. At end of data, read returns -1
                        // and the array allocation below throws.
                        this.sensorCount = is.read();
                        this.sensorNames = new String[this.sensorCount];
                        this.sensorValues = new String[this.sensorCount];
                        this.sensorUnits = new String[this.sensorCount];
                        this.sensorTypes = new int[this.sensorCount];
                        this.sensorItems = new StringItem[this.sensorCount];
                        for (int i = 0; i != this.sensorCount; i++) {
                            this.sensorTypes[i] = is.read();
                            this.sensorNames[i] = is.readUTF();
                            // Values start as question marks with no leading space, unlike the
                            // placeholders used by the count form and the defaults.
                            this.sensorValues[i] = "???";
                        }
                        // Redrawn after the sensor part has been fully read and before the switch
                        // part is parsed.
                        rebuildMainForm();
                        this.switchCount = is.read();
                        this.switchNames = new String[this.switchCount];
                        this.switchIcons = new Image[this.switchCount];
                        for (int i2 = 0; i2 != this.switchCount; i2++) {
                            this.switchNames[i2] = is.readUTF();
                            this.switchIcons[i2] = this.unknownIcon;
                        }
                        rebuildControlList();
                        // Set only after the last switch name was read, so a truncated record
                        // leaves settingsLoaded false.
                        this.settingsLoaded = true;
                    } finally {
                        bais.close();
                        is.close();
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            this.ticker = new Ticker("Ошибка чтения настроек. Для начала работы выполните настройку по умолчанию. 'Функции/Настройка/По умолчанию'");
            this.mainForm.setTicker(this.ticker);
        }
    }

    /**
     * Clears the whole main form, including any items appended by pauseApp, and appends one item
     * per sensor. The four sensor arrays must all have at least sensorCount entries. Example: type
     * 2 with value 45 is shown as 45%; an unrecognised type code gets a placeholder unit.
     */
    public void rebuildMainForm() {
        this.mainForm.deleteAll();
        this.sensorItems = new StringItem[this.sensorCount];
        for (int i = 0; i != this.sensorCount; i++) {
            switch (this.sensorTypes[i]) {
                case 1:
                    this.sensorUnits[i] = new String("°C");
                    break;
                case 2:
                    this.sensorUnits[i] = new String("%");
                    break;
                case 3:
                    this.sensorUnits[i] = new String("мм рт.ст.");
                    break;
                default:
                    this.sensorUnits[i] = new String("+-+");
                    break;
            }
            this.sensorItems[i] = new StringItem(this.sensorNames[i], this.sensorValues[i] + this.sensorUnits[i]);
            // Layout 512 is LAYOUT_NEWLINE_AFTER, so each sensor occupies its own row.
            this.sensorItems[i].setLayout(512);
            this.mainForm.append(this.sensorItems[i]);
        }
    }

    /**
     * Refills the existing list in place from the two switch arrays, which must both have at least
     * switchCount entries.
     */
    public void rebuildControlList() {
        this.controlList.deleteAll();
        for (int i = 0; i != this.switchCount; i++) {
            this.controlList.append(this.switchNames[i], this.switchIcons[i]);
        }
    }

    /**
     * Sets five temperature sensors and five switches in memory, redraws both screens, then writes
     * a version 1 record. That layout has no password, so the password in memory is left as it is
     * and is not stored.
     */
    public void saveDefaultSettings() {
        this.settingsVersion = 1;
        this.phone = "+70000000000";
        this.commandPort = "56045";
        this.receivePort = "56044";
        this.sendPort = "56047";
        // From here to the record write, every sensor and switch array is replaced before
        // rebuildMainForm and rebuildControlList read them.
        this.sensorCount = 5;
        this.sensorNames = new String[this.sensorCount];
        this.sensorNames[0] = "1-ый этаж.";
        this.sensorNames[1] = "2-ой этаж.";
        this.sensorNames[2] = "сарай.....";
        this.sensorNames[3] = "баня......";
        this.sensorNames[4] = "улица.....";
        this.sensorValues = new String[this.sensorCount];
        this.sensorValues[0] = " ???";
        this.sensorValues[1] = " ???";
        this.sensorValues[2] = " ???";
        this.sensorValues[3] = " ???";
        this.sensorValues[4] = " ???";
        this.sensorTypes = new int[this.sensorCount];
        this.sensorTypes[0] = 1;
        this.sensorTypes[1] = 1;
        this.sensorTypes[2] = 1;
        this.sensorTypes[3] = 1;
        this.sensorTypes[4] = 1;
        // Allocated before rebuildMainForm, which writes one unit per sensor into this array.
        this.sensorUnits = new String[this.sensorCount];
        rebuildMainForm();
        this.switchCount = 5;
        this.switchNames = new String[this.switchCount];
        this.switchIcons = new Image[this.switchCount];
        this.switchNames[0] = "бак с H2O.";
        this.switchNames[1] = "2 эт.конв1";
        this.switchNames[2] = "2 эт.конв2";
        this.switchNames[3] = "сарай.....";
        this.switchNames[4] = "баня......";
        this.switchIcons[0] = this.unknownIcon;
        this.switchIcons[1] = this.unknownIcon;
        this.switchIcons[2] = this.unknownIcon;
        this.switchIcons[3] = this.unknownIcon;
        this.switchIcons[4] = this.unknownIcon;
        rebuildControlList();
        byte[] data;
        DataOutputStream os = null;
        ByteArrayOutputStream b = null;
        try {
            b = new ByteArrayOutputStream();
            os = new DataOutputStream(b);
            os.write(this.settingsVersion);
            os.writeUTF(this.phone);
            os.writeUTF(this.commandPort);
            os.writeUTF(this.receivePort);
            os.writeUTF(this.sendPort);
            os.write(this.sensorCount);
            for (int i = 0; i != this.sensorCount; i++) {
                os.write(this.sensorTypes[i]);
                os.writeUTF(this.sensorNames[i]);
            }
            os.write(this.switchCount);
            for (int i2 = 0; i2 != this.switchCount; i2++) {
                os.writeUTF(this.switchNames[i2]);
            }
            // Set before the store is written, so the defaults in memory are usable even if the
            // write below fails.
            this.settingsLoaded = true;
            data = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("Settings", true);
            try {
                // Replaces record 1 when the store already has a record, otherwise adds it, so the
                // store holds at most this single settings record.
                if (rs.getNumRecords() != 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
                // Journalled only after the record write succeeded.
                saveJournal(2, "Установлены настройки по умолчанию");
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (os != null) {
                    os.close();
                }
                if (b != null) {
                    b.close();
                }
            } catch (IOException e2) {
            }
            // A failed write ends silently here; the defaults already in memory and on screen stay
            // as they are.
            return;
        } catch (Throwable th) {
            try {
                if (os != null) {
                    os.close();
                }
                if (b != null) {
                    b.close();
                }
            } catch (IOException e3) {
            }
            throw th;
        }
        try {
            os.close();
            b.close();
        } catch (IOException e4) {
        }
    }

    /**
     * Every exception is ignored, including a missing store, so calling this when nothing is saved
     * has no effect.
     */
    public void deleteSettings() {
        try {
            RecordStore.deleteRecordStore("Settings");
        } catch (Exception e) {
        }
    }

    /**
     * The static accessors below hand out the panel's live fields; arrays are returned by
     * reference, so writing through them changes the panel's own state.
     */
    static int getSensorCount(MHControlPanel panel) {
        return panel.sensorCount;
    }

    static int[] getSensorTypes(MHControlPanel panel) {
        return panel.sensorTypes;
    }

    static StringItem[] getSensorItems(MHControlPanel panel) {
        return panel.sensorItems;
    }

    static List getControlList(MHControlPanel panel) {
        return panel.controlList;
    }

    static int getSwitchCount(MHControlPanel panel) {
        return panel.switchCount;
    }

    /**
     * Each entry is compared by reference against the icon fields; the send loop reads state from
     * whichever instance is stored here.
     */
    static Image[] getSwitchIcons(MHControlPanel panel) {
        return panel.switchIcons;
    }

    static Image getPowerOffIcon(MHControlPanel panel) {
        return panel.powerOffIcon;
    }

    static Image getPowerOnIcon(MHControlPanel panel) {
        return panel.powerOnIcon;
    }

    static Image getErrorIcon(MHControlPanel panel) {
        return panel.errorIcon;
    }

    static String[] getSwitchNames(MHControlPanel panel) {
        return panel.switchNames;
    }

    /**
     * Set to false once a report arrives, so Back from the control list goes straight to the main
     * form.
     */
    static void setOutputsChanged(MHControlPanel panel, boolean changed) {
        panel.outputsChanged = changed;
    }

    static Display getDisplay(MHControlPanel panel) {
        return panel.display;
    }

    /**
     * Only stores the ticker; it is not attached to any screen here.
     */
    static void setTicker(MHControlPanel panel, Ticker ticker) {
        panel.ticker = ticker;
    }

    static Ticker getTicker(MHControlPanel panel) {
        return panel.ticker;
    }

    /**
     * Returns the form that rebuildMainForm clears and refills with sensor items.
     */
    static Form getMainForm(MHControlPanel panel) {
        return panel.mainForm;
    }
}
