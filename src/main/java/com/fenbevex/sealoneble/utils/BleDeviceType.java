/*
 * Maps each device variant to a background drawable, an array of frame drawable ids and its
 * ProductModel. fromName turns a stored name back into a variant and falls back to UNKNOWN.
 */
package com.fenbevex.sealoneble.utils;

import com.fenbevex.sealoneble.R;

public enum BleDeviceType
{
    UNKNOWN(R.drawable.background_blue, IconResources.blackIcons, ProductModel.SEAL_ONE_8300),
    BLE_8300_BLACK(R.drawable.background_black, IconResources.blackIcons, ProductModel.SEAL_ONE_8300),
    BLE_8300_RED(R.drawable.background_red, IconResources.redIcons, ProductModel.SEAL_ONE_8300),
    BLE_8300_GOLD(R.drawable.background_gold, IconResources.goldIcons, ProductModel.SEAL_ONE_8300),
    BLE_7300(R.drawable.background_black, IconResources.icons7300, ProductModel.SEAL_ONE_7300);

    private final int[] frameIds;
    private final int backgroundRes;
    private final ProductModel model;

    BleDeviceType(int backgroundRes, int[] frameIds, ProductModel model)
    {
        this.backgroundRes = backgroundRes;
        this.frameIds = frameIds;
        this.model = model;
    }

    /**
     * valueOf throws IllegalArgumentException for a name it doesn't know and NullPointerException
     * for null; both are caught, so "BLE_9999" or null yields UNKNOWN instead of an exception.
     */
    public static BleDeviceType fromName(String name)
    {
        BleDeviceType type;
        try
        {
            type = BleDeviceType.valueOf(name);
        } catch (Exception e)
        {
            type = UNKNOWN;
        }
        return type;
    }

    public int getBackgroundRes()
    {
        return backgroundRes;
    }

    /**
     * Returns the array held by the constant without copying it, and UNKNOWN and BLE_8300_BLACK
     * hold the same array reference.
     */
    public int[] getFrameIds()
    {
        return frameIds;
    }

    public ProductModel getModel()
    {
        return model;
    }
}
