/*
 * Drives the help flow through Robolectric, where a started activity is only recorded and never
 * launched. Each step reads the intent the previous screen started and builds the next activity
 * from it. The manual button on the main screen opens the model list when no key is stored, and
 * goes straight to that model's help when one key is stored. A link on a help page then returns to
 * the main screen with an action that opens the key's details and starts registration.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.ProductModel;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Help from the main screen: the model's pages, and their links back into the app. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * Returns the controller rather than the activity, so a test can pause and stop the same main
     * screen and later give it a new intent, restart it and resume it.
     */
    private static ActivityController<MainActivity> startMain() {
        // The phone holds the last connectivity change as a sticky broadcast; a receiver gets it when registered.
        AppHost.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.prepare(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        return main;
    }

    /**
     * Takes the oldest start recorded on the shadow of from and fails unless it targets expected.
     * Each call uses up one recorded start, so the calls must follow the order in which the app
     * started the activities.
     */
    private static Intent nextStarted(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void modelListOpensHelpForPickedModel() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.sohw_manual).performClick();
        HelpSelectionActivity list = Robolectric.buildActivity(HelpSelectionActivity.class,
                nextStarted(main, HelpSelectionActivity.class)).setup().get();
        // Lets the list adapter bind and lay out its rows before getChildAt reads them.
        AppHost.idle();
        ((RecyclerView) list.findViewById(R.id.help_pages_list)).getChildAt(1).performClick();
        assertEquals(ProductModel.SEAL_ONE_7300,
                nextStarted(list, HelpActivity.class).getSerializableExtra(AppConstants.EXTRA_DEVICE_TYPE));
    }

    @Test
    public void oneKeysHelpShowsItsPagesAndRegisterLinkOpensDetailsToRegister() {
        // One stored 7300 key makes the manual button skip the model list and open that model's
        // help directly.
        AppHost.storeKey(ADDRESS, "Key", BleDeviceType.BLE_7300, "id-1");
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.sohw_manual).performClick();
        Intent helpIntent = nextStarted(main.get(), HelpActivity.class);
        assertEquals(ProductModel.SEAL_ONE_7300, helpIntent.getSerializableExtra(AppConstants.EXTRA_DEVICE_TYPE));
        // Takes the main screen through pause and stop, as when help covers it, so the later
        // restart and resume are valid lifecycle steps.
        main.pause().stop();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpIntent).setup().get();
        AppHost.idle();

        ImageView overview = help.findViewById(R.id.help_overview_image);
        assertEquals(R.drawable.img_help_overview_7300, shadowOf(overview.getDrawable()).getCreatedFromResId());
        RecyclerView pages = help.findViewById(R.id.help_pages_list);
        assertEquals(4, pages.getAdapter().getItemCount());
        WebView page = pages.getChildAt(0).findViewById(R.id.web_view);
        assertEquals("file:///android_asset/help/7300/add_key.html", shadowOf(page).getLastLoadedUrl());

        // Stands in for a tapped link that uses the app's own scheme; the proxy returns that Uri
        // for whatever method the client calls.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("fenbevex://registerbutton"));
        // A true result means the client handled the link itself and did not load it in the page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent back = nextStarted(help, MainActivity.class);
        assertEquals("INTENT_ACTION_OPEN_DETAILS_AND_REGISTER", back.getAction());

        // Hands the link's intent to the existing main screen and brings that screen back to the
        // front, as the system would.
        main.newIntent(back).restart().resume();
        AppHost.idle();
        Intent details = nextStarted(main.get(), DetailActivity.class);
        assertEquals(ADDRESS, details.getStringExtra("EXTRA_DEVICE_NAME"));
        assertTrue(details.getBooleanExtra("EXTRA_PERFORM_REGISTER_AUTOMATICALLY", false));
        // Only create() is run: the automatic-register extra has to start the register tour during
        // creation.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, details).create().get();
        assertEquals(ADDRESS, nextStarted(detail, RegisterTourActivity.class)
                .getStringExtra("com.fenbevex.sealoneble.EXTRA_DEVICE_ADDRESS"));
    }
}
