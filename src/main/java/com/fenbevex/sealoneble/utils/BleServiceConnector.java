/*
 * Puts a bound BluetoothLeService behind the BleController interface, so callers can issue
 * commands before or after the binding exists. startAndBind starts the service, as a foreground
 * service from Android O on, and then binds to it. When the connection arrives, the service
 * reference is stored, the onServiceBound hook runs, and the enrollment mode and target address
 * recorded earlier are replayed. Each forwarding method reads the service field once into a local;
 * while unbound it does nothing, logs, or returns a default such as DISCONNECTED, false or null.
 */
package com.fenbevex.sealoneble.utils;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.fenbevex.sealoneble.services.BleController;
import com.fenbevex.sealoneble.services.BleGattManager;
import com.fenbevex.sealoneble.services.BluetoothLeService;
import com.fenbevex.sealoneble.services.DeviceState;

import java.util.List;

import timber.log.Timber;

public class BleServiceConnector implements BleController
{
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Each method copies it
     * to a local first, so the reference it checked is the one it calls.
     */
    private BleController service;
    private String targetAddress;
    /**
     * volatile so that a value written by setEnrollmentMode on one thread is seen when
     * onServiceConnected replays it.
     */
    private volatile boolean enrollmentMode;

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Set on the first connection and never cleared, so the binder cast and the settings
        // replay run once per connector.
        private boolean bound;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            if (!bound)
            {
                bound = true;
                // The cast expects BluetoothLeService's LocalBinder, as returned for a bind within
                // the same process; any other binder throws ClassCastException.
                service = ((BluetoothLeService.LocalBinder) binder).getService();
                // The subclass hook runs before the stored enrollment mode and target address
                // are pushed to the service.
                onServiceBound(service);
                // These settings are stored by setEnrollmentMode() and setTargetDevice() even while
                // unbound, and are replayed here once the service is available.
                service.setEnrollmentMode(enrollmentMode);
                service.setTargetDevice(targetAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The reference is cleared before the subclass is notified, so calls made from
            // onServiceUnbound take the unbound branches.
            service = null;
            onServiceUnbound();
        }
    };

    @Override
    public void connectDevice(BluetoothDevice device)
    {
        BleController current = service;
        if (current != null)
        {
            current.connectDevice(device);
        } else
        {
            Timber.d("connect -- not bound to service");
        }
    }

    @Override
    public DeviceState getDeviceState(String address)
    {
        BleController current = service;
        if (current != null)
        {
            return current.getDeviceState(address);
        }
        // While unbound, every address reports DISCONNECTED.
        return DeviceState.DISCONNECTED;
    }

    @Override
    public void recordBluetoothSettingsOpened()
    {
        BleController current = service;
        if (current != null)
        {
            current.recordBluetoothSettingsOpened();
        }
    }

    @Override
    public void disconnectDevice(BluetoothDevice device)
    {
        BleController current = service;
        if (current != null)
        {
            current.disconnectDevice(device);
        }
    }

    @Override
    public void setEnrollmentMode(boolean enrollmentMode)
    {
        // Recorded before forwarding, so the value survives an unbound period and
        // onServiceConnected pushes it again.
        this.enrollmentMode = enrollmentMode;
        BleController current = service;
        if (current != null)
        {
            current.setEnrollmentMode(enrollmentMode);
        }
    }

    @Override
    public void setScanEnabled(boolean enabled)
    {
        BleController current = service;
        if (current != null)
        {
            current.setScanEnabled(enabled);
        } else
        {
            Timber.d("scanForBleDevices(" + enabled + ") -- not bound to service");
        }
    }

    @Override
    public void sendStopMessage(String address)
    {
        BleController current = service;
        if (current != null)
        {
            current.sendStopMessage(address);
        }
    }

    @Override
    public void setZoomEnabled(String address, boolean enabled)
    {
        BleController current = service;
        if (current != null)
        {
            current.setZoomEnabled(address, enabled);
        }
    }

    @Override
    public void requestStatus(String address)
    {
        BleController current = service;
        if (current != null)
        {
            current.requestStatus(address);
        }
    }

    @Override
    public void setTargetDevice(String address)
    {
        // Stored for the same replay on bind as the enrollment mode, whether or not the service is
        // bound now.
        targetAddress = address;
        BleController current = service;
        if (current != null)
        {
            current.setTargetDevice(address);
        }
    }

    @Override
    public List<BleGattManager> getConnections() {
        BleController current = service;
        if (current != null)
        {
            return current.getConnections();
        }
        // Returns null, not an empty list, while unbound, so callers must check for null.
        return null;
    }

    @Override
    public void removeDevice(String address)
    {
        BleController current = service;
        if (current != null)
        {
            current.removeDevice(address);
        }
    }

    @Override
    public void startFirmwareUpdate(String address)
    {
        BleController current = service;
        if (current != null)
        {
            current.startFirmwareUpdate(address);
        }
    }

    @Override
    public void clearTargetDevice()
    {
        // Clears the remembered address, so a later bind calls setTargetDevice(null).
        targetAddress = null;
        BleController current = service;
        if (current != null)
        {
            current.clearTargetDevice();
        }
    }

    @Override
    public void cancelUpdateNotification()
    {
        BleController current = service;
        if (current != null)
        {
            current.cancelUpdateNotification();
        }
    }

    @Override
    public boolean isFirmwareUpdateRequired(String address)
    {
        BleController current = service;
        if (current != null)
        {
            return current.isFirmwareUpdateRequired(address);
        }
        // While unbound, no firmware update is ever reported as required.
        return false;
    }

    /**
     * Starting the service before binding keeps it alive after unbind; a service created only
     * through BIND_AUTO_CREATE stops when its last client unbinds. From Android O a background
     * start needs startForegroundService, which obliges the service to call startForeground soon
     * after.
     */
    public void startAndBind(final Context context)
    {
        final Intent serviceCreate = new Intent(context, BluetoothLeService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Timber.d("calling startForegroundService");
            context.startForegroundService(serviceCreate);
        } else
        {
            Timber.d("calling startService");
            context.startService(serviceCreate);
        }
        context.bindService(serviceCreate, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * unbindService does not trigger onServiceDisconnected, so here service keeps its last
     * reference and onServiceUnbound is not called.
     */
    public void unbind(Context context)
    {
        if (serviceConnection != null)
        {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Runs after service has been set to null, when the connection to the service is lost.
     */
    protected void onServiceUnbound()
    {
        // override in child class
    }

    /**
     * Receives the same reference that was just stored in service.
     */
    protected void onServiceBound(BleController service)
    {
        // override in child class
    }
}
