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

/**
 * BleController that forwards every call to the bound service. While unbound, commands are dropped
 * and queries return DISCONNECTED, false or null.
 */
public class BleServiceConnector implements BleController
{
    private BleController service;
    private String deviceAddress;
    /**
     * Volatile so that a value set from any thread is seen when the connection callback applies
     * it.
     */
    private volatile boolean autoReconnect;

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Only the first onServiceConnected uses the binder; later calls are ignored.
        private boolean bound;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            if (!bound)
            {
                bound = true;
                service = ((BluetoothLeService.LocalBinder) binder).getService();
                // The subclass hook runs before the stored auto-connect flag and device address
                // are pushed to the service.
                onServiceBound(service);
                // These settings are stored by setAutoConnect() and resetDevice() even while
                // unbound, and are replayed here once the service is available.
                service.setAutoConnect(autoReconnect);
                service.resetDevice(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
            onServiceUnbound();
        }
    };

    @Override
    public void connectDevice(BluetoothDevice device)
    {
        // Each method reads the field into a local first, so a disconnect between the null check
        // and the call cannot null it out.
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
        return DeviceState.DISCONNECTED;
    }

    @Override
    public void stopAll()
    {
        BleController current = service;
        if (current != null)
        {
            current.stopAll();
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
    public void setAutoConnect(boolean reconnect)
    {
        autoReconnect = reconnect;
        BleController current = service;
        if (current != null)
        {
            current.setAutoConnect(reconnect);
        }
    }

    @Override
    public void setAppForeground(boolean foreground)
    {
        BleController current = service;
        if (current != null)
        {
            current.setAppForeground(foreground);
        } else
        {
            Timber.d("scanForBleDevices(" + foreground + ") -- not bound to service");
        }
    }

    @Override
    public void cancelConnection(String address)
    {
        BleController current = service;
        if (current != null)
        {
            current.cancelConnection(address);
        }
    }

    @Override
    public void setDeviceUpdateMode(String address, boolean updating)
    {
        BleController current = service;
        if (current != null)
        {
            current.setDeviceUpdateMode(address, updating);
        }
    }

    @Override
    public void forgetDevice(String address)
    {
        BleController current = service;
        if (current != null)
        {
            current.forgetDevice(address);
        }
    }

    @Override
    public void resetDevice(String address)
    {
        // The address is remembered so it can be reapplied when the service binds.
        deviceAddress = address;
        BleController current = service;
        if (current != null)
        {
            current.resetDevice(address);
        }
    }

    @Override
    public List<BleGattManager> getConnections() {
        BleController current = service;
        if (current != null)
        {
            return current.getConnections();
        }
        // Returns null, not an empty list, while unbound.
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
    public void wakeDevice(String address)
    {
        BleController current = service;
        if (current != null)
        {
            current.wakeDevice(address);
        }
    }

    @Override
    public void cancelNotification()
    {
        // Clears the remembered address, so a later bind calls resetDevice(null).
        deviceAddress = null;
        BleController current = service;
        if (current != null)
        {
            current.cancelNotification();
        }
    }

    @Override
    public void startScan()
    {
        BleController current = service;
        if (current != null)
        {
            current.startScan();
        }
    }

    @Override
    public boolean isDeviceConnected(String address)
    {
        BleController current = service;
        if (current != null)
        {
            return current.isDeviceConnected(address);
        }
        return false;
    }

    public void startAndBind(final Context context)
    {
        final Intent serviceCreate = new Intent(context, BluetoothLeService.class);
        // From API 26 a service started from the background must use startForegroundService, and
        // the service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Timber.d("calling startForegroundService");
            context.startForegroundService(serviceCreate);
        } else
        {
            Timber.d("calling startService");
            context.startService(serviceCreate);
        }
        // The service is both started and bound, so it keeps running after unbind() until it is
        // stopped.
        context.bindService(serviceCreate, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context)
    {
        if (serviceConnection != null)
        {
            context.unbindService(serviceConnection);
        }
    }

    protected void onServiceUnbound()
    {
        // override in child class
    }

    /**
     * Called on the first connection, before the stored settings are replayed.
     */
    protected void onServiceBound(BleController service)
    {
        // override in child class
    }
}
