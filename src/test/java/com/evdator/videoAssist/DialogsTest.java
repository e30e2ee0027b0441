/*
 * Robolectric tests that drive the app's file picker, command dialog and Bluetooth classes against
 * a MainActivity started in the client layout. Each test builds its own dialog or helper and feeds
 * it files, preferences or socket bytes. Messages that Events and RemoteControl post on the test's
 * private bus are flattened by rx into strings in posted, which the command and remote-control
 * tests compare. pairedPeer sets up the shadow Bluetooth adapter that the two Bluetooth tests
 * share.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evdator.videoAssist.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import uk.co.senab.bitmapcache.BitmapLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Built fresh by setUp for every test; it supplies the context, fragment manager and
     * preference paths.
     */
    private MainActivity activity;
    /**
     * A bus of the test's own, separate from the activity's, so posted only holds what objects
     * built here with this bus send.
     */
    private final EventBus bus = new EventBus();
    /**
     * Flattened messages in arrival order, as "device,item" plus sValue, lValue and the map's f2
     * entry when present; commandsParseIntoTheirMessages clears it before each row.
     */
    private final List<String> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the client layout shows no video, which these dialogs do not need
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("layout", "client").commit();
        // The layout preference must be committed before the build, because the activity reads it
        // while being created.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registering routes every Msg posted on bus to rx on the posting thread.
        bus.register(this);
    }

    @Subscribe
    public void rx(Msg msg) {
        // Item 17 messages are dropped so they never reach the expected lists. An lValue of 0 is
        // left out, so device 1 item 0 becomes "1,0", while device 1 item 10 with lValue 80
        // becomes "1,10,80".
        if (msg.item() != 17) {
            posted.add(msg.device() + "," + msg.item() + (msg.sValue() != null ? "," + msg.sValue() : "")
                    + (msg.lValue() != 0 ? "," + msg.lValue() : "") + (msg.getMap() != null ? "," + msg.getMap().get("f2") : ""));
        }
    }

    @Test
    public void openDialogListsFilesOfItsExtensionsAndPeers() throws Exception {
        // Files go into the video path that Preferences reports, which is the folder chooseFile is
        // later pointed at.
        File dir = new File(new Preferences(activity).videoPath());
        for (String name : new String[]{"b.wav", "a.mp4", "c.txt"}) {
            new File(dir, name).createNewFile();
        }
        try (FileOutputStream png = new FileOutputStream(new File(dir, "d.png"))) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        FileUtils.writeStringToFile(new File(dir, "e.pdf"), "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n", StandardCharsets.UTF_8);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("services", "[{\"user\":\"cam2\",\"host\":\"localhost\",\"time\":0}]").commit();
        NsdHelper nsdHelper = new NsdHelper(activity, "VideoAssist", "_http._tcp.", 8080, "group", "me");
        List<String> selected = new ArrayList<>();
        // The extension filter keeps a.mp4, d.png and e.pdf and drops b.wav and c.txt;
        // selected::add collects whatever the user picks.
        OpenDialog dialog = new OpenDialog(activity, nsdHelper, new BitmapLruCache.Builder(activity).setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize().build(), new String[]{".mp4", ".png", ".pdf"}, selected::add);
        // With the default name "d", the dialog pre-checks d.png when it opens.
        dialog.Default_File_Name = "d";
        dialog.chooseFile(dir.getPath());

        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Three matching files plus the peer row give 4 rows; the clicks below show the peer at
        // row 0, then a.mp4, d.png and e.pdf, so d.png is row 2.
        assertEquals(4, list.getCount());
        assertEquals(2, list.getCheckedItemPosition());
        // the png and pdf rows get their thumbnails, and the pdf is not left open
        waitFor(null, 5000, () -> list.getChildCount() == 4
                && ((ImageView) list.getChildAt(2).findViewById(R.id.image1)).getDrawable() != null
                && ((ImageView) list.getChildAt(3).findViewById(R.id.image1)).getDrawable() != null);
        // Walks this process's open descriptors under /proc/self/fd; none may resolve to e.pdf
        // once its thumbnail is drawn.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("e.pdf"));
        }
        // Row 1 picks a.mp4; the dialog is then reopened and row 0 picks the peer, giving the two
        // entries expected below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        dialog.chooseFile(dir.getPath());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of(new File(dir, "a.mp4").getAbsolutePath(), "rtsp://localhost:1935"), selected);
    }

    /**
     * Each device's command, built in the dialog, read back by Events into the messages it fires.
     */
    @Test
    public void commandsParseIntoTheirMessages() throws Exception {
        new File(new Preferences(activity).videoPath(), "clip.mp4").createNewFile();
        new File(new Preferences(activity).graphicsPath(), "lower.xml").createNewFile();
        // Each row holds a device number, pairs of view id and value to set in that device's
        // dialog, the single command line the dialog must produce, and the flattened messages
        // Events fires for that line. In the last row, the doubled space and the newline of the
        // text collapse to single spaces in the command, and the spoken message keeps a trailing
        // space.
        Object[][] table = {
                {0, new Object[]{R.id.rec_options, 0, R.id.filename, "take1", R.id.at, "00:10"},
                        "*rec on take1 at 00:10", List.of("0,1,take1")},
                {1, new Object[]{R.id.filename_button, 0, R.id.loop, true, R.id.position, "00:05", R.id.audio_options, 1,
                        R.id.audio_level, 80, R.id.video_options, 2},
                        "*mp1 clip loop from 00:05 video level 80 mix 12",
                        List.of("1,3,clip", "1,6,1", "1,4,5000", "1,0", "1,10,80", "1,11,12")},
                {3, new Object[]{R.id.rec_options, 1, R.id.camera_zoom, "3", R.id.lock, true},
                        "*cam front zoom 3 awbl ael",
                        List.of("7,10", "4,3", "3,16,3", "1,10", "2,10", "7,10,100", "3,18,1", "3,19,1", "3,11", "3,16,3")},
                {6, new Object[]{R.id.filename_button, 0, R.id.rec_options, 1, R.id.at, "00:05", R.id.position, "00:20",
                        R.id.text, "Ann Lee\nReporter"},
                        "*cg lower key at 00:05 to 00:20 Ann Lee \\\nReporter",
                        List.of("6,3,lower,-2,Reporter", "6,14", "6,14")},
                {13, new Object[]{R.id.audio_level, 50, R.id.text, "Good  morning\nall"},
                        "*tts level 50 Good morning all", List.of("13,0,Good morning all ", "13,10,50")},
        };
        for (Object[] row : table) {
            List<String> lines = new ArrayList<>();
            // A new dialog per row, so settings from one device never carry into the next.
            CommandDialog command = new CommandDialog("Add", null, null, (int) row[0]);
            command.setCallback(lines::add);
            command.show(activity.getSupportFragmentManager(), "command");
            // Running the main looper lets the fragment transaction finish so getDialog returns
            // the shown dialog.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) command.getDialog();
            Object[] settings = (Object[]) row[1];
            // Settings are walked two at a time, and the kind of view found decides how its value
            // is applied.
            for (int i = 0; i < settings.length; i += 2) {
                View view = dialog.findViewById((int) settings[i]);
                Object value = settings[i + 1];
                if (view instanceof Spinner) ((Spinner) view).setSelection((int) value);
                else if (view instanceof CheckBox) ((CheckBox) view).setChecked((boolean) value);
                else if (view instanceof SeekBar) ((SeekBar) view).setProgress((int) value);
                else if (view.getId() == R.id.filename_button) {
                    // the picker lists only the device's kind of file, here the one made above
                    view.performClick();
                    AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
                    // Exactly one file offered: clip.mp4 for the media player row and lower.xml
                    // for the graphics row.
                    assertEquals(1, files.getListView().getCount());
                    shadowOf(files).clickOnItem((int) value);
                } else ((TextView) view).setText((String) value);
            }
            // The positive button makes the dialog hand its line to the callback; one line is
            // expected.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(row[2]), lines);

            // A fresh Events per row, posting to the test bus, so earlier rows' steps are not
            // replayed.
            Events events = new Events(activity, new Files(activity, null), new RecyclerView(activity), bus);
            // The line is wrapped in newlines so it parses as a line of markup on its own.
            events.parseMarkup("\n" + lines.get(0) + "\n", "show");
            // Cleared after parsing, so only messages fired by take are compared.
            posted.clear();
            // take is called until it reports Events.LAST, firing every step of the parsed line.
            while (events.take() != Events.LAST) { }
            assertEquals(row[3], posted);
        }
    }

    @Test
    public void remoteControlConnectsToThePairedDeviceNamedByPref() throws Exception {
        pairedPeer();
        new BluetoothHelper(new Handler(Looper.getMainLooper())).start(); // the peer program listens
        // The preference holds the bonded device's name, "Peer", which is the one pairedPeer
        // makes.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("bluetoothDevice", "Peer").commit();
        RemoteControl remoteControl = new RemoteControl(activity, new Db(activity), bus);
        remoteControl.connect();
        // A connected link is also announced on the bus as device 10 item 1 with "connected".
        waitFor(null, 5000, remoteControl::isConnected);
        assertTrue(posted.contains("10,1,connected"));
    }

    /**
     * Bytes come in as what 2, go out to the peer, and the end of the link is reported once, after
     * which the helper listens again.
     */
    @Test
    public void helperCarriesBytesAndReportsTheLostLink() throws Exception {
        BluetoothDevice peer = pairedPeer();
        List<String> reports = new ArrayList<>();
        // The handler flattens reports: what 2 becomes the received bytes cut to arg1, what 4 the
        // TOAST text, anything else what and arg1.
        BluetoothHelper helper = new BluetoothHelper(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.what == 2 ? "2:" + new String((byte[]) msg.obj, 0, msg.arg1)
                        : msg.what == 4 ? "4:" + msg.getData().getString(BluetoothHelper.TOAST) : msg.what + ":" + msg.arg1);
            }
        });
        // the peer program's end of the link
        BluetoothServerSocket server = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("Peer",
                UUID.fromString("1b3cad1b-45b1-445f-a0e4-719f79812ce5"));
        helper.connect(peer, true);
        // Waits up to 5000 ms for the helper's socket.
        BluetoothSocket socket = server.accept(5000);
        // State 3 is reached once the helper has the link, matching "1:3" in the expected reports.
        waitFor(null, 5000, () -> helper.getState() == 3);
        OutputStream feeder = socket.getOutputStream();
        feeder.write("<videoAssist/>".getBytes());
        feeder.flush();
        // The helper's write must reach the peer socket: exactly the five bytes of "hello".
        helper.write("hello".getBytes());
        InputStream sink = socket.getInputStream();
        byte[] out = new byte[5];
        assertEquals(5, sink.read(out));
        assertEquals("hello", new String(out));
        waitFor(null, 5000, () -> reports.contains("2:<videoAssist/>"));
        // Closing the peer's output ends the link; the helper then reports "Peer was lost" and
        // falls back to state 1.
        feeder.close();
        waitFor(null, 5000, () -> helper.getState() == 1);
        waitFor(null, 5000, () -> reports.contains("1:1"));
        // The full order: state 2, the connected toast, state 3, the received bytes, the lost
        // toast and state 1, each once.
        assertEquals(List.of("1:2", "4:Connected to Peer", "1:3", "2:<videoAssist/>", "4:Peer was lost", "1:1"), reports);
        helper.stop();
    }

    /**
     * Grants BLUETOOTH_CONNECT, enables the shadow adapter and makes a phone-class device named
     * "Peer" its only bonded device, returning that device.
     */
    private BluetoothDevice pairedPeer() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer");
        // BluetoothClass has no public constructor, so it is built by reflection from the phone
        // major class.
        shadowOf(peer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.PHONE)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        return peer;
    }
}
