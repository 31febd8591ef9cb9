/*
 * Holds the animated surface view for one device model and buffers state changes that arrive
 * before that view exists. Except setDeviceModel, each setter applies its value at once when
 * surfaceView is set and otherwise queues a Runnable in pendingActions. onCreateView creates the
 * surface view and gives it the model. onResume posts every queued action to the root view and
 * clears the queue, and it also restarts the animation without rotation through the stateApplied
 * latch. onPause stops the surface view, and view creation shows the activity's help button, which
 * opens the help screen for the model.
 */
package com.fenbevex.sealoneble.ui.top;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.HelpActivity;
import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.views.topview.TopSurfaceView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TopStickFragment extends Fragment {

  public static final String TAG = TopStickFragment.class.getCanonicalName();

  /**
   * Bundle key for the device model; newInstance writes it and onCreate reads it back.
   */
  private static final String KEY_DEVICE_MODEL = "TopStickFragment.deviceModel";

  /**
   * Null until onCreateView runs; each setter checks it to choose between applying now and
   * queueing for onResume.
   */
  private TopSurfaceView surfaceView;
  /**
   * Set from the arguments in onCreate or by setDeviceModel. openHelp calls getModel() on it, so
   * it must be non-null by the time the help button is tapped.
   */
  private BleDeviceType deviceModel;
  /**
   * Latch for startAnimation: only the first call after it is cleared reaches the surface view.
   */
  private boolean stateApplied;

  /**
   * Entries are kept in call order and replayed in that order. Duplicates are not merged, so two
   * setPaused calls made before the view exists both run.
   */
  private final List<Runnable> pendingActions = new ArrayList<>();

  private void showHelpButton() {
    // onCreateView calls this after surfaceView is set, so both hints go straight to the surface
    // view instead of being queued.
    setPowerHint(false);
    setMainHint(false);
    // The button lives in the activity's layout, not this fragment's. The other top fragments set
    // it to GONE, so it is made visible again here.
    View button = requireActivity().findViewById(R.id.sohw_manual);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(this::openHelp);
  }

  private void openHelp(View v) {
    Intent intent = new Intent(requireActivity(), HelpActivity.class);
    intent.putExtra(AppConstants.EXTRA_DEVICE_TYPE, deviceModel.getModel());
    startActivity(intent);
  }

  /**
   * The apply methods are what the queued Runnables call. They assume surfaceView is set, which
   * holds because onResume posts them only after onCreateView has run.
   */
  private void applyPaused(boolean paused) {
    surfaceView.setPaused(paused);
  }

  private void applySuspended(boolean suspended) {
    surfaceView.setSuspended(suspended);
  }

  private void applyAchievement(boolean achievement) {
    surfaceView.setAchievement(achievement);
  }

  private void applyBusy(boolean enabled) {
    surfaceView.setBusy(enabled);
  }

  private void applyUpdateState(boolean showUpdate, BluetoothDevice device, String firmwareVersion) {
    surfaceView.setUpdateState(showUpdate, device, firmwareVersion);
  }

  private void applyMainHint(boolean mainHint) {
    surfaceView.setMainHint(mainHint);
  }

  private void applyPowerHint(boolean powerHint) {
    surfaceView.setPowerHint(powerHint);
  }

  private void applyStartAnimation(boolean rotate) {
    surfaceView.startAnimation(rotate);
  }

  /**
   * Use this factory: if arguments are present but lack the model, onCreate throws.
   */
  public static TopStickFragment newInstance(BleDeviceType deviceModel) {
    TopStickFragment fragment = new TopStickFragment();
    Bundle args = new Bundle();
    // The enum value is stored as a Serializable in the arguments, so it is restored when the
    // fragment is recreated from them.
    args.putSerializable(KEY_DEVICE_MODEL, deviceModel);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onPause() {
    // onCreateView runs before a fragment can pause, so surfaceView is non-null here.
    surfaceView.stop();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clearing the latch first lets the startAnimation(false) below through; later startAnimation calls
    // are ignored until onResume runs again.
    stateApplied = false;
    startAnimation(false);

    Timber.d("onCreateView2");

    // Actions queued before the surface view existed are posted to the view now
    for (Runnable pendingAction : pendingActions) {
      // An action is posted only when getView() is non-null; the list is cleared either way.
      View view = getView();
      if (view != null) {
        view.post(pendingAction);
      }
    }
    pendingActions.clear();
  }

  /**
   * The value is captured in the lambda at call time, so a queued call applies the value passed
   * then, not a later field value.
   */
  public void setPaused(boolean paused) {
    if (surfaceView != null) {
      surfaceView.setPaused(paused);
    } else {
      pendingActions.add(() -> applyPaused(paused));
    }
  }

  public void setSuspended(boolean suspended) {
    if (surfaceView != null) {
      surfaceView.setSuspended(suspended);
    } else {
      pendingActions.add(() -> applySuspended(suspended));
    }
  }

  public void setAchievement(boolean achievement) {
    if (surfaceView != null) {
      surfaceView.setAchievement(achievement);
    } else {
      pendingActions.add(() -> applyAchievement(achievement));
    }
  }

  public void setBusy(boolean enabled) {
    if (surfaceView != null) {
      surfaceView.setBusy(enabled);
    } else {
      pendingActions.add(() -> applyBusy(enabled));
    }
  }

  /**
   * Unlike the other setters it never queues. The field is kept, and onCreateView passes it to the
   * surface view when that view is created.
   */
  public void setDeviceModel(BleDeviceType deviceModel) {
    this.deviceModel = deviceModel;
    if (surfaceView != null) {
      surfaceView.setModel(deviceModel);
    }
  }

  public void setUpdateState(boolean showUpdate, BluetoothDevice device, String firmwareVersion) {
    if (surfaceView != null) {
      surfaceView.setUpdateState(showUpdate, device, firmwareVersion);
    } else {
      pendingActions.add(() -> applyUpdateState(showUpdate, device, firmwareVersion));
    }
  }

  public void setMainHint(boolean mainHint) {
    if (surfaceView != null) {
      surfaceView.setMainHint(mainHint);
    } else {
      pendingActions.add(() -> applyMainHint(mainHint));
    }
  }

  public void setPowerHint(boolean powerHint) {
    if (surfaceView != null) {
      surfaceView.setPowerHint(powerHint);
    } else {
      pendingActions.add(() -> applyPowerHint(powerHint));
    }
  }

  /**
   * Example: before the first resume the latch is false, so startAnimation(true) sets it and
   * queues an action. onResume then clears the latch and applies startAnimation(false) directly.
   * The queued true call is posted, so it runs after that.
   */
  public void startAnimation(boolean rotate) {
    if (!stateApplied) {
      stateApplied = true;
      if (surfaceView != null) {
        surfaceView.startAnimation(rotate);
      } else {
        pendingActions.add(() -> applyStartAnimation(rotate));
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Timber.d("onCreate");

    Bundle args = getArguments();
    // With no arguments at all, as when the fragment is constructed directly, deviceModel stays
    // null and nothing is thrown.
    if (args != null) {
      Object o = args.getSerializable(KEY_DEVICE_MODEL);

      if (o != null) {
        deviceModel = (BleDeviceType) o;
      } else {
        throw new IllegalStateException(TopStickFragment.class.getSimpleName()
            + " was not created by using TopStickFragment.newInstance()");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Timber.d("onCreateView1:savedInstanceState:%s", savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_top_stick, container, false);

    // From here on, setters apply directly; entries already queued wait for onResume.
    surfaceView = view.findViewById(R.id.sobsa_surfaceview);
    // The model may still be null here if the fragment had no arguments and setDeviceModel was
    // never called.
    surfaceView.setModel(deviceModel);

    showHelpButton();

    return view;
  }
}
