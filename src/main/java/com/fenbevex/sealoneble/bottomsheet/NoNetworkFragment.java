/*
 * Bottom-sheet panel for the no-network state: a hint text that fades in each time the fragment
 * resumes, and a button that opens the system wireless settings screen.
 */
package com.fenbevex.sealoneble.bottomsheet;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * Bottom information field shown when no network connection is available.
 */
public class NoNetworkFragment extends Fragment {

    public static final String CLASS_NAME = NoNetworkFragment.class.getCanonicalName();
    private TextView noNetworkText;

    private void onActivateNetworkClicked(View view) {
        // Opens the wireless settings as a separate task; nothing is read back, so this fragment
        // does not learn whether a network was enabled.
        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint fades in on every onResume; onCreateView leaves it invisible so the fade starts from hidden.
        ViewFadeHelper.setVisibilityWithFade(noNetworkText, true, View.INVISIBLE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bot_nonet, container, false);
        noNetworkText = root.findViewById(R.id.sohw_no_network_text);
        // The button is not stored in a field; its listener is attached once, right after
        // inflation.
        root.findViewById(R.id.sohw_activate_network).setOnClickListener(this::onActivateNetworkClicked);
        noNetworkText.setVisibility(View.INVISIBLE);
        return root;
    }
}
