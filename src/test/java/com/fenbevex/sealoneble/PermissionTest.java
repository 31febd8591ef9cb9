/*
 * Drives MainActivity under Robolectric through the location-permission flow that starts when the
 * user picks a model on the first screen. The tests stand in for the system by pausing the
 * activity, feeding onRequestPermissionsResult and resuming it. Each test gets a fresh activity
 * from AppHost.prepare(true), and AppHost.leave ends it afterwards. The shadow's last
 * PermissionsRequest is compared by identity to tell whether a new request was made. The shown
 * AlertDialog's message tells which explanation came up.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.ui.top.NoDevicesFragment;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/** The add-device screen scans, so it asks for the location permission, as the user sees it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * The one permission each request here must ask for. It is also passed back as the permissions
     * array of every simulated answer.
     */
    private static final String[] FINE_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test, so every test gets its own controller. AppHost.idle lets work posted
     * during setup settle before the first tap.
     */
    @Before
    public void startWithoutKeys() {
        AppHost.prepare(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHost.idle();
    }

    @Test
    public void refusalWithRationaleExplainsAndContinueAsksAgain() {
        // Tapping the first model row is what sets off the first permission request.
        pickFirstModel();
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(FINE_LOCATION, first.requestedPermissions);

        // The shadow package manager now reports that a rationale should be shown. On refusal this
        // selects the explanation dialog rather than a direct second request.
        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(FINE_LOCATION[0], true);
        systemAnswers(PackageManager.PERMISSION_DENIED);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.s1connector_permission_location_msg), message(explanation));
        assertSame(first, shadowOf(activity).getLastRequestedPermission());   // no new request behind the explanation

        explanation.getButton(Dialog.BUTTON_POSITIVE).performClick();         // "Continue"
        AppHost.idle();
        assertFalse(explanation.isShowing());
        // A different PermissionsRequest object proves that Continue asked again, rather than only
        // closing the dialog.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void twoRefusalsShowFinalDenialWhoseButtonsGoBackOrToAppSettings() {
        pickFirstModel();
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // No rationale is set in this test, so the first refusal leads straight to a new request.
        systemAnswers(PackageManager.PERMISSION_DENIED);
        PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);                                         // the first refusal: asked again
        systemAnswers(PackageManager.PERMISSION_DENIED);
        assertSame(second, shadowOf(activity).getLastRequestedPermission());  // the second: no more asking

        AlertDialog denial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.s1connector_permission_location_final_denial_msg), message(denial));
        denial.getButton(Dialog.BUTTON_NEGATIVE).performClick();              // "Abort": back to the model list
        AppHost.idle();
        assertFalse(denial.isShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sobsa_top) instanceof NoDevicesFragment);

        // Picking a model again after two refusals goes directly to the final-denial dialog. The
        // last assertion confirms that no new request was made.
        pickFirstModel();
        denial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.s1connector_permission_location_final_denial_msg), message(denial));
        denial.getButton(Dialog.BUTTON_POSITIVE).performClick();              // "App settings"
        AppHost.idle();
        Intent settings = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own details page through a package URI built from
        // the activity's package name.
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }

    @After
    public void userLeavesApp() {
        AppHost.leave(controller);
    }

    /**
     * Relies on the recycler having laid out at least one row. On an empty list getChildAt(0)
     * returns null and the click throws.
     */
    private void pickFirstModel() {
        RecyclerView models = activity.findViewById(R.id.recycler_view);
        models.getChildAt(0).performClick();
        AppHost.idle();
    }

    /** The system's permission screen covers the activity, then returns the answer before it resumes. */
    private void systemAnswers(int result) {
        // Pausing before the answer and resuming after it reproduces the order in which the system
        // delivers the result. Code that reacts on resume therefore sees the answer already
        // recorded.
        controller.pause();
        // Delivers the answer with request code 1 and one grant result that matches the single
        // entry of FINE_LOCATION.
        activity.onRequestPermissionsResult(1, FINE_LOCATION, new int[]{result});
        controller.resume();
        AppHost.idle();
    }

    /**
     * Reads the dialog body from the platform message TextView. A dialog without that view makes
     * findViewById return null, and the call throws.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
