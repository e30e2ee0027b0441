/*
 * Links this device to a paired peer over Bluetooth and exchanges small XML documents with it,
 * each with a videoAssist root. Bytes from BluetoothHelper reach the handler, are decoded as UTF-8
 * across read boundaries, and are collected by parseXml until a whole videoAssist element is
 * present; process then parses that element. Commands from the peer are answered from Db or posted
 * on the EventBus, while responses fill the shows list or add items to Db. Outgoing requests come
 * from the change to state 3, from the importShow dialog and from bus events passed to onMessage.
 * send writes only while the helper reports state 3.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RemoteControl {
    private BluetoothHelper bluetoothHelper = null;
    /**
     * Received text that is not yet consumed. parseXml appends to it and cuts whole elements from
     * its front, and a change to state 0 or 1 discards it.
     */
    private String xml;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Bytes left at the end of the previous read that do not yet form a whole UTF-8 character; it
     * starts out empty.
     */
    private ByteBuffer undecoded = ByteBuffer.allocate(0);
    /**
     * Show names from the peer's latest listShows response, which importShow lists.
     */
    private final ArrayList<String> shows = new ArrayList<>();
    /**
     * Set only from the status text in the handler, never from the state codes.
     */
    boolean connected = false;

    /**
     * Handles what BluetoothHelper posts: what 1 carries a state code in arg1, what 2 a byte array
     * with its valid length in arg1, and what 4 a status string in its data bundle. The
     * no-argument Handler runs on the looper of the thread that constructs this object.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connection state changed
                    switch (msg.arg1) {
                        case 0:
                        case 1:
                            // On state 0 or 1 any partial document is dropped, so it cannot prefix
                            // text from the next connection. The shows list is cleared 100 ms
                            // later on the main thread.
                            xml = null;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    shows.clear();
                                }
                            }, 100);
                            break;
                        case 2:
                            break;
                        case 3: // connected: ask the peer for its shows
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listShows();
                                }
                            }, 100);
                            break;
                        default:
                            // Only state codes 0 to 3 are handled; any other value throws.
                            throw new IllegalStateException("Unexpected value: " + msg.arg1);
                    }
                    break;
                case 2: // data received
                    byte[] readBuf = (byte[]) msg.obj;
                    // the bytes of a character split between two reads wait for the rest
                    ByteBuffer bytes = ByteBuffer.allocate(undecoded.remaining() + msg.arg1);
                    bytes.put(undecoded).put(readBuf, 0, msg.arg1);
                    bytes.flip();
                    // UTF-8 never yields more chars than bytes (a four-byte character gives two
                    // chars), so the byte count is enough capacity.
                    CharBuffer chars = CharBuffer.allocate(bytes.remaining());
                    // endOfInput is false, so an incomplete sequence at the end stays unconsumed
                    // in bytes instead of becoming a replacement character. For example, if a read
                    // ends after the first byte of a two-byte character, that byte is kept here
                    // and the next read is appended behind it.
                    decoder.decode(bytes, chars, false);
                    // After decode, the position of bytes marks the first unconsumed byte, so its
                    // remaining() is exactly the leftover carried into the next read.
                    undecoded = bytes;
                    chars.flip();
                    String packet = chars.toString();
                    parseXml(packet); // construct a string from the valid bytes in the buffer
                    break;
                case 4: // status text
                    String status = msg.getData().getString(BluetoothHelper.TOAST);
                    // Status text is matched by substring. Text that matches none of the three
                    // cases leaves connected unchanged, but after every status the bus still gets
                    // a START or STOP message for the current value.
                    if (status.contains("Connected to ")) {
                        connected = true;
                    } else if (status.contains("Could not connect to ")) {
                        connected = false;
                    } else if (status.contains(" was lost")) {
                        connected = false;
                    }
                    if (connected) {
                        eventBus.post(new Msg(RemoteControl.class.getName(), Msg.BLUETOOTH, Msg.START, "connected"));
                    } else {
                        eventBus.post(new Msg(RemoteControl.class.getName(), Msg.BLUETOOTH, Msg.STOP, "not connected"));
                    }
                    UiThread.snackbar((Activity) context, msg.getData().getString(BluetoothHelper.TOAST));
                    break;
            }
        }
    };

    private final Context context;
    private final Db db;
    private final EventBus eventBus;

    public RemoteControl(Context context, Db db, EventBus eventBus) {
        this.context = context;
        this.db = db;
        this.eventBus = eventBus;
        eventBus.register(this);
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            bluetoothHelper = new BluetoothHelper(handler);
            bluetoothHelper.start();
        }
    }

    public synchronized boolean isConnected() {
    	return connected;
    }

    public synchronized boolean isConnecting() {
        // State 2, as reported by getNewState, counts as connecting.
        return bluetoothHelper.getNewState() == 2;
    }

    /**
     * Appends the new text, then repeatedly cuts complete videoAssist elements from the front of
     * the buffer and passes each to process. Whatever is left, including a partial element, waits
     * for the next call. "/>" counts as self-closing only if it ends the opening tag itself, that
     * is, right before the first ">" after "<videoAssist". The "/>" of a child such as <show
     * name="a"/> comes later and is ignored.
     */
    private synchronized void parseXml(String xml) {
        if(this.xml == null) {
            this.xml = xml;
        } else {
            this.xml = this.xml + xml;
        }
        while(true) {
            int videoAssistStart = this.xml.indexOf("<videoAssist");
            int videoAssistEnd = this.xml.indexOf("</videoAssist>", videoAssistStart);
            int videoAssistEnd2 = this.xml.indexOf("/>", videoAssistStart);
            // Example: in "x<videoAssist a='1' />" the start is 1, "/>" is at 20 and the first ">"
            // is at 21. So selfClosed is true, and substring(1, 22) takes the whole element.
            boolean selfClosed = videoAssistEnd2 + 1 == this.xml.indexOf(">", videoAssistStart); // <videoAssist ... />
            // This branch needs videoAssistStart greater than 0, so an element with a closing tag
            // is extracted only when some text comes before it. 14 is the length of
            // "</videoAssist>", so the cut ends right after the closing tag and the rest stays in
            // the buffer.
            if(!selfClosed && videoAssistStart > 0 &&
               videoAssistEnd > 0 &&
               videoAssistEnd > videoAssistStart) {
                process(this.xml.substring(videoAssistStart, videoAssistEnd + 14));
                this.xml = this.xml.substring(videoAssistEnd + 14);
            } else if(selfClosed && videoAssistStart >= 0 && videoAssistEnd2 > videoAssistStart) {
                process(this.xml.substring(videoAssistStart, videoAssistEnd2 + 2));
                this.xml = this.xml.substring(videoAssistEnd2 + 2);
            } else {
                // No complete element yet: either there is no start tag or its end has not
                // arrived, so indexOf gave -1.
                return;
            }
        }
    }

    /**
     * Parses one complete videoAssist element. It either answers a command from the peer or takes
     * in a response to one of this object's own requests. Any exception, including a parse failure
     * on malformed text, is caught, and the element is dropped.
     */
    private void process(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser p = factory.newPullParser();
            p.setInput(new StringReader(xml));
            int event = p.getEventType();
            while(event != XmlPullParser.END_DOCUMENT) {
                String name = p.getName();
                switch(event) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("videoAssist")) {
                            // Command versus response is decided from attribute index 0 alone, so
                            // "command" or "response" has to be the first attribute.
                            String attribute = p.getAttributeName(0);
                            if (attribute.equalsIgnoreCase("command")) {
                                String command = p.getAttributeValue(null, "command");
                                // The reply holds one show element per Db show in index order,
                                // each carrying only its name.
                                if (command.equalsIgnoreCase("listShows")) {
                                    try {
                                        FastXmlSerializer serializer = new FastXmlSerializer();
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        serializer.setOutput(byteArrayOutputStream, "utf-8");
                                        serializer.startDocument(null, true);
                                        serializer.startTag(null, "videoAssist");
                                        serializer.attribute(null, "response", "listShows");
                                        for (int i = 0; i < db.showCount(); i++) {
                                            serializer.startTag(null, "show");
                                            serializer.attribute(null, "name", db.getShowName(i));
                                            serializer.endTag(null, "show");
                                        }
                                        serializer.endTag(null, "videoAssist");
                                        serializer.endDocument();
                                        send(byteArrayOutputStream.toString());
                                    } catch(Exception e) {
                                    }
                                    return;
                                } else if(command.equalsIgnoreCase("getShow")) {
                                    String showName = p.getAttributeValue(null, "name");
                                    try {
                                        FastXmlSerializer serializer = new FastXmlSerializer();
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        serializer.setOutput(byteArrayOutputStream, "utf-8");
                                        serializer.startDocument(null, true);
                                        serializer.startTag(null, "videoAssist");
                                        serializer.attribute(null, "response", "getShow");
                                        serializer.startTag(null, "show");
                                        serializer.attribute(null, "name", showName);
                                        for (int i = 0; i < db.itemCount(showName); i++) {
                                            String itemName = db.getItemName(showName, i);
                                            String itemMarkup = db.getItemMarkup(showName, i);
                                            serializer.startTag(null, "item");
                                            serializer.attribute(null, "name", itemName);
                                            if (itemMarkup != null) {
                                                serializer.text(itemMarkup);
                                            }
                                            serializer.endTag(null, "item");
                                        }
                                        serializer.endTag(null, "show");
                                        serializer.endTag(null, "videoAssist");
                                        serializer.endDocument();
                                        send(byteArrayOutputStream.toString());
                                    } catch (Exception e) {
                                    }
                                    return;
                                } else if(command.equalsIgnoreCase("message")) {
                                    try {
                                        Map<String, String> map = new HashMap<>();
                                        int msgDevice = -1;
                                        int msgItem = -1;
                                        String sValue = null;
                                        long lValue = 0;
                                        p.next();
                                        int eventMsg = p.getEventType();
                                        while(eventMsg != XmlPullParser.END_DOCUMENT) {
                                            name = p.getName();
                                            switch(eventMsg) {
                                                case XmlPullParser.START_TAG:
                                                    if(name.equalsIgnoreCase("message")) {
                                                        // A missing or non-numeric device or item makes
                                                        // parseInt throw, and the catch below drops the
                                                        // whole message.
                                                        msgDevice = Integer.parseInt(p.getAttributeValue(null, "device"));
                                                        msgItem = Integer.parseInt(p.getAttributeValue(null, "item"));
                                                    } else if(name.equalsIgnoreCase("value")) {
                                                        sValue = p.getAttributeValue(null, "string");
                                                        try {
                                                            // A missing or unparsable long leaves lValue at 0
                                                            // instead of failing the message.
                                                            lValue = Long.parseLong(p.getAttributeValue(null, "long"));
                                                        } catch(Exception ignored) {
                                                        }
                                                    } else if(name.equalsIgnoreCase("field")) {
                                                        map.put(p.getAttributeValue(null, "name"), p.getAttributeValue(null, "value"));
                                                    }
                                            }
                                            p.next();
                                            eventMsg = p.getEventType();
                                        }
                                        if(map.isEmpty()) {
                                            // The message is posted under this class's name so
                                            // that onMessage skips it and does not send it back to
                                            // the peer.
                                            eventBus.post(new Msg(RemoteControl.class.getName(), msgDevice, msgItem, sValue, lValue));
                                        } else {
                                            eventBus.post(new Msg(RemoteControl.class.getName(), msgDevice, msgItem, sValue, lValue, map));
                                        }
                                    } catch(Exception e) {
                                    }
                                }
                            } else if(attribute.equalsIgnoreCase("response")) {
                                String command = p.getAttributeValue(null, "response");
                                if(command.equalsIgnoreCase("listShows")) {
                                    // Each listShows response replaces the list instead of adding
                                    // to it.
                                    shows.clear();
                                    try {
                                        p.next();
                                        int eventShows = p.getEventType();
                                        while(eventShows != XmlPullParser.END_DOCUMENT) {
                                            name = p.getName();
                                            switch(eventShows) {
                                                case XmlPullParser.START_TAG:
                                                    if(name.equalsIgnoreCase("show")) {
                                                        String showName = p.getAttributeValue(null, "name");
                                                        shows.add(showName);
                                                    }
                                            }
                                            p.next();
                                            eventShows = p.getEventType();
                                        }
                                    } catch(Exception e) {
                                    }
                                    return;
                                } else if(command.equalsIgnoreCase("getShow")) {
                                    try {
                                        p.next();
                                        int eventShow = p.getEventType();
                                        while(eventShow != XmlPullParser.END_DOCUMENT) {
                                            name = p.getName();
                                            if(eventShow == XmlPullParser.START_TAG && name.equalsIgnoreCase("show")) {
                                                String showName = p.getAttributeValue(null, "name");
                                                String itemName = null;
                                                String itemMarkup = null;
                                                p.next();
                                                int eventItem = p.getEventType();
                                                while(eventItem != XmlPullParser.END_DOCUMENT) {
                                                    name = p.getName();
                                                    switch(eventItem) {
                                                        // Item parsing works as a small state machine. An
                                                        // item start tag sets the name, text inside it
                                                        // becomes the markup, and the next end tag stores
                                                        // the pair in Db and resets both. An item with no
                                                        // text is stored with null markup; the show's own
                                                        // end tag arrives with no name set and stores
                                                        // nothing.
                                                        case XmlPullParser.START_TAG:
                                                            if(name.equalsIgnoreCase("item")) {
                                                                itemName = p.getAttributeValue(null, "name");
                                                            }
                                                            break;
                                                        case XmlPullParser.TEXT:
                                                            if(itemName != null) {
                                                                itemMarkup = p.getText();
                                                            }
                                                            break;
                                                        case XmlPullParser.END_TAG:
                                                            if(itemName != null) {
                                                                db.addItem(showName, itemName, itemMarkup);
                                                            }
                                                            itemName = null;
                                                            itemMarkup = null;
                                                            break;
                                                    }
                                                    p.next();
                                                    eventItem = p.getEventType();
                                                }
                                                // One refresh is posted per show, after all of its
                                                // items are stored.
                                                eventBus.post(new Msg(RemoteControl.class.getName(), Msg.UI, Msg.REFRESH, showName));
                                                return;
                                            }
                                            p.next();
                                            eventShow = p.getEventType();
                                        }
                                    } catch(Exception e) {
                                    }
                                    return;
                                }
                            }
                        }
                        break;
                }
                p.next();
                event = p.getEventType();
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * Runs 100 ms after the state changes to 3, and sends only if a status text has already marked
     * the link connected.
     */
    private void listShows() {
        if (isConnected()) {
            try {
                FastXmlSerializer serializer = new FastXmlSerializer();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                serializer.setOutput(byteArrayOutputStream, "utf-8");
                serializer.startDocument(null, true);
                serializer.startTag(null, "videoAssist");
                serializer.attribute(null, "command", "listShows");
                serializer.endTag(null, "videoAssist");
                serializer.endDocument();
                send(byteArrayOutputStream.toString());
            } catch(Exception e) {
            }
        }
    }
    
    /**
     * Asks the peer for the items of one show; process stores the reply into Db. importShow calls
     * it only after the show is in Db, either newly added or with its items deleted.
     */
    private void getShow(String showName) {
        if (isConnected()) {
            try {
                FastXmlSerializer serializer = new FastXmlSerializer();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                serializer.setOutput(byteArrayOutputStream, "utf-8");
                serializer.startDocument(null, true);
                serializer.startTag(null, "videoAssist");
                serializer.attribute(null, "command", "getShow");
                serializer.attribute(null, "name", showName);
                serializer.endTag(null, "videoAssist");
                serializer.endDocument();
                send(byteArrayOutputStream.toString());
            } catch(Exception e) {
            }
        }
    }
    
    /**
     * Acts only when the state is not 3. It scans bonded devices, keeps those whose major class is
     * phone or computer, and connects to each one whose name exactly equals the device name saved
     * in Preferences. If no name is saved, nothing happens.
     */
    public synchronized void connect() {
        if (bluetoothHelper.getState() != 3) {
            String deviceName = new Preferences(context).bluetoothDevice();
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0 && deviceName != null) {
                for (BluetoothDevice device : pairedDevices) {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    int deviceClass = bluetoothClass.getMajorDeviceClass();
                    if (deviceClass == BluetoothClass.Device.Major.PHONE ||
                        deviceClass == BluetoothClass.Device.Major.COMPUTER) {
                        if(device.getName().compareTo(deviceName) == 0) {
                            bluetoothHelper.connect(device, false);
                        }
                    }
                }
            }
        }
    }
    
    public synchronized void start() {
        bluetoothHelper.start();
    }
    
    public synchronized void stop() {
        bluetoothHelper.stop();
    }
    
    private synchronized void setStatus(String status) {
        UiThread.snackbar((Activity) context, status);
    }
    
    /**
     * Nothing is written unless the state is 3 and the message is non-empty. getBytes uses the
     * platform default charset, which is UTF-8 on Android and so matches the receiving decoder.
     */
    private synchronized void send(String message) {
        int state = bluetoothHelper.getState();
        if (state != 3
                || message.length() <= 0) {
            return;
        }
        bluetoothHelper.write(message.getBytes());
    }
    
    /**
     * Converts density-independent pixels to pixels and truncates the result: 20 gives 40 at
     * density 2.0 and 30 at density 1.5.
     */
    private int dp(int value) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)(value * displayMetrics.density);
    }
    
    /**
     * Lists the names currently in shows, so the dialog is empty until a listShows response has
     * arrived. Choosing a name closes the dialog and requests that show; its items arrive later
     * through process.
     */
    public void importShow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton("Cancel", null);
        builder.setCancelable(false);
        builder.setTitle(Html.fromHtml("Import show (bluetooth)"));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(dp(20), dp(20), dp(20), dp(20));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(0x7FBBDEFB));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        for (int i = 0; i < shows.size(); i++) {
            arrayAdapter.add(shows.get(i));
        }
        listView.setAdapter(arrayAdapter);
        linearLayout.addView(listView);
        builder.setView(linearLayout);
        final AlertDialog dialog = builder.show();
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                listView.setSelection(position);
                dialog.dismiss();
                final String showName = arrayAdapter.getItem(position);
                // For an existing show, the items are deleted and re-requested only after the user
                // confirms; otherwise nothing changes. A new show is first added empty, so that
                // the later addItem calls have a show to fill.
                if(db.showExists(showName)) {
                    new AlertBox(context, "Show already exists", " Overwrite " + showName + "?", new AlertBox.Callback() {
                        @Override
                        public void response(boolean yes) {
                            if(yes) {
                                db.deleteItems(showName);
                                getShow(showName);
                            }
                        }
                    });
                } else {
                    db.addShow(showName);
                    getShow(showName);
                }
            }
        });
    }
    
    /**
     * Serializes a Msg in the format that the message branch of process reads. It writes device
     * and item attributes, then a value element whose string attribute is left out when null and
     * whose long is always written, then fields inside a map element only when the map has
     * entries.
     */
    synchronized private void message(Msg msg) {
        if (!isConnected() || msg == null) {
            return;
        }
        try {
            FastXmlSerializer serializer = new FastXmlSerializer();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            serializer.setOutput(byteArrayOutputStream, "utf-8");
            serializer.startDocument(null, true);
            serializer.startTag(null, "videoAssist");
            serializer.attribute(null, "command", "message");
            serializer.startTag(null, "message");
            serializer.attribute(null, "device", String.valueOf(msg.device()));
            serializer.attribute(null, "item", String.valueOf(msg.item()));
            serializer.startTag(null, "value");
            if(msg.sValue() != null) {
                serializer.attribute(null, "string", msg.sValue());
            }
            serializer.attribute(null, "long", String.valueOf(msg.lValue()));
            serializer.endTag(null, "value");
            Map<String, String> map = msg.getMap();
            if(map != null && map.size() > 0) {
                serializer.startTag(null, "map");
                Set<Map.Entry<String,String>> entrySet = map.entrySet();
                for(Map.Entry<String,String> entry : entrySet) {
                    serializer.startTag(null, "field");
                    serializer.attribute(null, "name", entry.getKey());
                    serializer.attribute(null, "value", entry.getValue());
                    serializer.endTag(null, "field");
                }
                serializer.endTag(null, "map");
            }
            serializer.endTag(null, "message");
            serializer.endTag(null, "videoAssist");
            serializer.endDocument();
            send(byteArrayOutputStream.toString());
        } catch(Exception e) {
        }
    }

    @Subscribe
    public void onMessage(Msg msg) {
        // Skips messages this class posted itself, which came from the peer, so they are not
        // echoed back. Only the device kinds listed below are forwarded.
        if(msg.module() != null && msg.module().equals(RemoteControl.class.getName())) {
            return;
        }
        switch(msg.device()) {
            case Msg.RECORD:
            case Msg.MP1:
            case Msg.MP2:
            case Msg.CAM:
            case Msg.FRONT_CAM:
            case Msg.BACK_CAM:
            case Msg.CG:
            case Msg.MIC:
            case Msg.PGM:
                message(msg);
                break;
        }
    }
}
