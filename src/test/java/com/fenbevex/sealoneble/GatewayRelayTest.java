package com.fenbevex.sealoneble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.stubs.FakeBleKey;
import com.fenbevex.sealoneble.stubs.GatewayServer;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app relays between the gateway and a key: transactions, their screen, busy, cancel and disconnect rules. */
@RunWith(RobolectricTestRunner.class)
public class GatewayRelayTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final long WAIT_MS = 10000;

    private GatewayServer gateway;
    private FakeBleKey key;
    private ActivityController<MainActivity> controller;
    private final List<ActivityController<TransactionActivity>> screens = new ArrayList<>();
    private MainActivity main;
    /** The first line the app sent the gateway: the key's Base64 id answer. */
    private String hello;

    /** The app's start with a stored key in range and the gateway on loopback, up to "Ready". */
    @Before
    public void start() throws Exception {
        gateway = new GatewayServer().start();
        key = new FakeBleKey(ADDRESS, "8300", 302).install();
        AppHost.storeKey(ADDRESS, "Front door", BleDeviceType.BLE_8300_RED, "id");
        SobsaPreferences.saveKey(AppHost.app(), key.storedKey(), ADDRESS);
        AppHost.prepare(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppHost.idle();
        AppHost.idleUntil(() -> "Ready".equals(ReconnectTest.status(main)));
        hello = gateway.nextLine(WAIT_MS);
    }

    @After
    public void stop() throws Exception {
        gateway.close();
        screens.forEach(AppHost::leave);
        AppHost.leave(controller);
    }

    @Test
    public void transactionOpensScreenAndKeysAnswerGoesBack() throws Exception {
        assertArrayEquals(key.ids(), Arrays.copyOf(Base64.decode(hello, Base64.DEFAULT), 16));

        TransactionActivity screen = transaction("2:5:0:77:PAYLOAD");
        assertEquals("Confirm on Front door", ((TextView) screen.findViewById(R.id.transaction_notification_text)).getText().toString());
        ImageView indicator = screen.findViewById(R.id.so_transaction_center_image);
        assertEquals(R.drawable.ic_transaction_indicator_8300, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        SwitchCompat zoom = screen.findViewById(R.id.s1connector_zoom_switch);
        assertFalse(zoom.isChecked());
        zoom.performClick();
        AppHost.idle();
        assertTrue(SobsaPreferences.isZoomEnabled(AppHost.app()));
        assertEquals(0xF1, (int) key.commands().get(key.commands().size() - 1)); // zoom on, as the key reads it

        key.sendEncrypted(("2:5:0:77:CONFIRMED" + '\0').getBytes(StandardCharsets.UTF_8));
        AppHost.idleUntil(screen::isFinishing);
        assertEquals("2:5:0:77:CONFIRMED", gateway.nextLine(WAIT_MS));

        gateway.dropLink();
        AppHost.idleUntil(() -> "No internet".equals(ReconnectTest.status(main)));
    }

    @Test
    public void busyCancelAndDisconnectRules() throws Exception {
        byte[] ids = key.ids();
        String keyIds = littleEndian(ids, 0) + ":" + littleEndian(ids, 8);

        // a second transaction while one is pending is refused and never reaches the key
        relayed("2:5:0:77:PAYLOAD");
        gateway.send("2:6:0:78:PAYLOAD");
        assertEquals("3:6:" + keyIds + ":78:DISCARD_DEVICE_BUSY", gateway.nextLine(WAIT_MS));

        // the gateway's cancel of the pending one is passed on and closes its screen
        TransactionActivity first = screen(startedTransaction());
        gateway.send("3:5:0:77:CANCEL");
        AppHost.idleUntil(() -> requested("3:5:0:77:CANCEL"));
        AppHost.idleUntil(first::isFinishing);
        assertFalse(requested("2:6:0:78:PAYLOAD"));

        // a key that disconnects with a transaction pending cancels it to the gateway; the screen closes
        TransactionActivity second = transaction("2:7:0:79:PAYLOAD");
        key.dropLink();
        assertEquals("3:7:" + keyIds + ":79:CANCEL_DISCONNECT", gateway.nextLine(WAIT_MS));
        AppHost.idleUntil(second::isFinishing);
    }

    /** The gateway sends a transaction; the app passes it to the key and opens the screen for it. */
    private TransactionActivity transaction(String line) throws Exception {
        relayed(line);
        return screen(startedTransaction());
    }

    private void relayed(String line) throws Exception {
        gateway.send(line);
        AppHost.idleUntil(() -> requested(line));
    }

    private Intent startedTransaction() {
        Intent[] started = new Intent[1];
        AppHost.idleUntil(() -> started[0] != null || (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(TransactionActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private TransactionActivity screen(Intent started) {
        screens.add(Robolectric.buildActivity(TransactionActivity.class, started).setup());
        AppHost.idle();
        return screens.get(screens.size() - 1).get();
    }

    /** Whether the key took this line as a request. */
    private boolean requested(String line) {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        return key.requests().stream().anyMatch(request -> Arrays.equals(bytes, request));
    }

    /** An 8-byte id as the gateway names it: the bytes read as a little-endian number. */
    static String littleEndian(byte[] ids, int offset) {
        byte[] bigEndian = new byte[8];
        for (int i = 0; i < 8; i++) {
            bigEndian[i] = ids[offset + 7 - i];
        }
        return new BigInteger(1, bigEndian).toString();
    }


}
