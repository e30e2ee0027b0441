/*
 * Drives the app's remote links end to end under Robolectric. The first test seeds a show in the
 * database and fakes one bonded Bluetooth peer. It then starts two activities in one process and
 * follows their link from connection through show listing, import and event mirroring to teardown,
 * reading each activity's bus through a Bus subscriber. The second test feeds raw byte reads
 * straight into a RemoteControl handler to check how documents and split characters are handled.
 * The last two work the NSD side through the shadow NsdManager: listeners that fail, and a
 * resolved peer whose host Files then uses.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.evdator.videoAssist.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Two started programs joined over the Bluetooth stand-in (HostBluetooth), and NSD peers.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * A second program in the same host: the same start, with its own database as a second device has.
     */
    public static class SecondProgram extends MainActivity {
        /**
         * Each database name gets a "second_" prefix, so this activity opens files apart from the
         * first one's and starts without the show seeded below, which makes the import visible.
         */
        @Override
        public File getDatabasePath(String name) {
            return super.getDatabasePath("second_" + name);
        }
    }

    /** What reaches one program's bus, as "device,item[,sValue]". */
    public static class Bus {
        /**
         * waitFor polls this list while rx appends to it, so it is synchronized; entries are
         * compared as whole strings.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        /**
         * Subscribes to the activity's private eventBus field, so only messages posted to that
         * activity's bus are recorded.
         */
        Bus(MainActivity program) {
            ((EventBus) ReflectionHelpers.getField(program, "eventBus")).register(this);
        }

        @Subscribe
        public void rx(Msg msg) {
            // The sValue part and its comma are left off when sValue is null, so an event without
            // a value reads like "0,1".
            seen.add(msg.device() + "," + msg.item() + (msg.sValue() == null ? "" : "," + msg.sValue()));
        }
    }

    @Test
    public void twoProgramsConnectImportAShowAndMirrorEvents() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // bluetoothDevice holds "Peer", the same name given to the shadow device below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layout", "client")
                .putBoolean("useBluetooth", true).putString("bluetoothDevice", "Peer").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer");
        // BluetoothClass has no public constructor, so it is built by reflection with the computer
        // major class.
        shadowOf(peer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.COMPUTER)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        // The show is written and the Db closed before any activity exists; the second activity
        // uses its own prefixed file and so starts without it.
        Db db = new Db(app);
        db.addShow("Demo");
        db.addItem("Demo", "Rec", "*rec on");
        db.close();

        // a lone program reaches no one
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bus busA = new Bus(a);
        shadowOf(a).clickMenuItem(R.id.action_bluetooth);
        // Alone, the first activity must report "not connected" within 3 s. Clearing the list
        // afterwards means the same entry at the end can only come from the second activity going
        // away.
        waitFor("could not connect", 3000, () -> busA.seen.contains("10,2,not connected"));
        busA.seen.clear();

        // the program started last connects to the other one, not to itself
        ActivityController<SecondProgram> second = Robolectric.buildActivity(SecondProgram.class).setup();
        MainActivity b = second.get();
        Bus busB = new Bus(b);
        shadowOf(b).clickMenuItem(R.id.action_bluetooth);
        // Both buses must show "connected", so each end must have seen the link.
        waitFor(null, 3000, () -> busA.seen.contains("10,1,connected") && busB.seen.contains("10,1,connected"));

        // b lists a's shows and imports one
        Object remoteB = ReflectionHelpers.getField(b, "remoteControl");
        // The import dialog lists remoteControl's shows, so the test waits for them to arrive from
        // the other side; opened earlier, there would be no position 0 to click.
        waitFor(null, 3000, () -> !((List<?>) ReflectionHelpers.getField(remoteB, "shows")).isEmpty());
        shadowOf(b).clickMenuItem(R.id.bluetooth_import_show);
        // The dialog's view holds the ListView as its first child, and position 0 is "Demo", the
        // only show seeded.
        ListView list = (ListView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        list.performItemClick(null, 0, 0);
        waitFor(null, 3000, () -> busB.seen.contains("11,26,Demo"));
        Db dbB = ReflectionHelpers.getField(b, "db");
        // Row 0 of the imported show must carry both the name and the markup written at the start,
        // so the items are copied along with the show.
        assertEquals("Rec", dbB.getItemName("Demo", 0));
        assertEquals("*rec on", dbB.getItemMarkup("Demo", 0));
        RecyclerView shows = b.findViewById(R.id.show_recycler_view);
        // Without a measure and layout pass the RecyclerView has no child views; an exact 400 by
        // 400 pass makes it bind its first row, or getChildAt(0) would be null.
        shows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        shows.layout(0, 0, 400, 400);
        assertEquals("Demo", ((TextView) shows.getChildAt(0).findViewById(R.id.itemName)).getText().toString());

        // an event fired on a (start record) reaches b's bus
        a.findViewById(R.id.takeButton).performClick();
        waitFor(null, 3000, () -> busB.seen.contains("0,1"));

        // b ends: a's link is gone
        second.destroy();
        waitFor(null, 3000, () -> busA.seen.contains("10,2,not connected"));
    }

    /**
     * One read can hold a peer's command and its answer to ours: both are handled. A read can also
     * end inside a character.
     */
    @Test
    public void packetsReadTogetherAreEachHandled() throws Exception {
        MainActivity program = Robolectric.buildActivity(MainActivity.class).setup().get();
        RemoteControl remote = new RemoteControl(program, new Db(program), new EventBus());
        String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n";
        // Two whole documents, each with its own XML declaration, arrive in one read. The response
        // comes last, so shows holds "Demo" only if the reader goes on past the first document.
        byte[] read = (xml + "<videoAssist command=\"listShows\" />"
                + xml + "<videoAssist response=\"listShows\"><show name=\"Demo\" /></videoAssist>").getBytes();
        ((Handler) ReflectionHelpers.getField(remote, "handler")).obtainMessage(2, read.length, -1, read).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Demo"), ReflectionHelpers.getField(remote, "shows"));

        // a name whose character is split between two reads arrives whole
        read = (xml + "<videoAssist response=\"listShows\"><show name=\"Caf\u00e9\" /></videoAssist>").getBytes(StandardCharsets.UTF_8);
        // Trace: after the é come the bytes of `" /></videoAssist>`, 18 in all, so 19 from the end
        // falls after é's first UTF-8 byte, and the second read begins with its other byte.
        int split = read.length - 19; // between the two bytes of the last letter
        ((Handler) ReflectionHelpers.getField(remote, "handler")).obtainMessage(2, split, -1, Arrays.copyOf(read, split)).sendToTarget();
        ((Handler) ReflectionHelpers.getField(remote, "handler")).obtainMessage(2, read.length - split, -1,
                Arrays.copyOfRange(read, split, read.length)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds only the new name, so a response replaces the earlier list rather than
        // adding to it.
        assertEquals(List.of("Caf\u00e9"), ReflectionHelpers.getField(remote, "shows"));
    }

    /**
     * The system drops a listener whose registration or discovery failed and then reports it; the
     * end of the program still stops the other one.
     */
    @Test
    public void aFailedRegistrationOrDiscoveryStillEndsTheOther() {
        // With nsd on, the activity keeps a registration listener in nsdHelper and a discovery
        // listener for "_http._tcp." sits with the shadow manager; the test plays a failure on
        // each in turn.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("layout", "client").putBoolean("nsd", true).commit();
        ActivityController<MainActivity> program = Robolectric.buildActivity(MainActivity.class).setup();
        NsdManager manager = (NsdManager) program.get().getSystemService(Context.NSD_SERVICE);
        NsdManager.RegistrationListener registration = ReflectionHelpers.getField(
                ReflectionHelpers.getField(program.get(), "nsdHelper"), "registrationListener");
        NsdManager.DiscoveryListener discovery = shadowOf(manager).getDiscoveryListeners("_http._tcp.").get(0);
        // The registration is taken off the manager first and only then reported failed; destroy
        // must still stop discovery, which the null service type shows.
        manager.unregisterService(registration);
        registration.onRegistrationFailed(new NsdServiceInfo(), NsdManager.FAILURE_INTERNAL_ERROR);
        program.destroy();
        assertNull(shadowOf(manager).getDiscoveryListenerServiceType(discovery));

        program = Robolectric.buildActivity(MainActivity.class).setup();
        registration = ReflectionHelpers.getField(ReflectionHelpers.getField(program.get(), "nsdHelper"), "registrationListener");
        discovery = shadowOf(manager).getDiscoveryListeners("_http._tcp.").get(0);
        // Mirror case: discovery is dropped and reported failed, and destroy must still leave no
        // registered service for the registration listener.
        manager.stopServiceDiscovery(discovery);
        discovery.onStartDiscoveryFailed("_http._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        program.destroy();
        assertNull(shadowOf(manager).getRegisteredServiceInfo(registration));
    }

    @Test
    public void aDiscoveredPeerOpensByItsUserName() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("layout", "client").putBoolean("nsd", true).commit();
        MainActivity program = Robolectric.buildActivity(MainActivity.class).setup().get();
        NsdManager manager = (NsdManager) program.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("VideoAssist (2)");
        found.setServiceType("_http._tcp.");
        shadowOf(manager).getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("VideoAssist (2)");
        resolved.setPort(8080);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setAttribute("group", new Preferences(program).groupName());
        resolved.setAttribute("user", "cam1");
        // get(0) throws unless onServiceFound asked the manager to resolve the found service.
        shadowOf(manager).getResolveListeners(found).get(0).onServiceResolved(resolved);

        // Files over the same nsdHelper must map the user name "cam1" to the resolved host's
        // address on port 1935, not on the advertised 8080.
        Files files = new Files(program, ReflectionHelpers.getField(program, "nsdHelper"));
        assertEquals("rtsp://" + InetAddress.getLoopbackAddress().getHostAddress() + ":1935",
                files.predictVideoFilename("cam1"));
    }
}
