/*
 * Shows a list of product models and opens HelpActivity for the one tapped, passing the chosen
 * ProductModel under AppConstants.EXTRA_DEVICE_TYPE. onCreate inflates the layout, locks phones to
 * portrait and wires up the toolbar and list. onStart then plays the toolbar's entrance animation.
 */
package com.fenbevex.sealoneble;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.ui.top.DeviceListAdapter;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.ProductModel;
import com.fenbevex.sealoneble.views.FenbeVexToolbar;

public class HelpSelectionActivity extends AppCompatActivity {

    /**
     * Assigned in setupViews during onCreate; onStart relies on it already being set.
     */
    private FenbeVexToolbar toolbar;

    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setStartAnimationEnabled(false);
        toolbar.setBackButtonAction(HelpSelectionActivity.this::onBackClicked);
        toolbar.setAddButtonVisible(false);
        // Back is the only toolbar button left visible; its action calls onBackPressed.
        toolbar.setBackButtonVisible(true);
        toolbar.setSettingsButtonVisible(false);

        RecyclerView pagerListView = findViewById(R.id.help_pages_list);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        pagerListView.setLayoutManager(mLayoutManager);

        // The adapter is given openHelpPage as its item callback, and each tap hands the tapped
        // ProductModel to it.
        DeviceListAdapter pagerListAdapter = new DeviceListAdapter(HelpSelectionActivity.this::openHelpPage);
        pagerListView.setAdapter(pagerListAdapter);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void openHelpPage(ProductModel deviceModel) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(AppConstants.EXTRA_DEVICE_TYPE, deviceModel);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_selection);

        // is_tablet is a boolean resource whose value depends on the device configuration: phones
        // are fixed to portrait, while tablets keep free rotation.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();

        toolbar.playEntranceAnimation();
    }
}
