/*
 * Mutable holder that pairs a device's fixed address and name with its current DeviceState, which
 * starts as DISCONNECTED until setState changes it.
 */
package com.fenbevex.sealoneble.utils;

import com.fenbevex.sealoneble.services.DeviceState;

public class DeviceStatus
{
    private final String address;
    private final String name;
    private DeviceState state;

    public DeviceStatus(String address, String name)
    {
        this.address = address;
        this.name = name;
        state = DeviceState.DISCONNECTED;
    }

    public String getAddress()
    {
        return address;
    }

    public DeviceState getState()
    {
        return state;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Accepts null, in which case getState then returns null.
     */
    public void setState(DeviceState state)
    {
        this.state = state;
    }

}
