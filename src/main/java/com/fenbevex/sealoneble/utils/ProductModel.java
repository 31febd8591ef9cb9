/*
 * Describes each supported hardware model. That covers its default BleDeviceType, model number,
 * display name, its help, device and transaction-indicator drawables, and layout data for a main
 * hint and a power hint. Each hint has an animation frame index, an arrow character, and X/Y
 * ratios for the arrow, circle and text, all between 0 and 1 for both models. Every constant
 * overrides every abstract method, so a new model must supply all of them. The model numbers match
 * the cases FirmwareLoader accepts.
 */
package com.fenbevex.sealoneble.utils;

import com.fenbevex.sealoneble.R;

public enum ProductModel
{
    SEAL_ONE_8300
            {
                // BleDeviceType maps UNKNOWN and all three 8300 colours to SEAL_ONE_8300, but this
                // returns only the black variant, so going from type to model and back preserves
                // only BLE_8300_BLACK.
                @Override public BleDeviceType getDeviceType() { return BleDeviceType.BLE_8300_BLACK; }
                // For 8300 the main hint frame (6) differs from the power hint frame (61); for 7300
                // both are 2.
                @Override public int getMainHintFrame() { return 6; }
                @Override public int getPowerHintFrame() { return 61; }
                @Override public int getHelpImageRes() { return R.drawable.img_help_overview_8300; }
                @Override public int getDeviceImageRes() { return R.drawable.img_device_8300; }
                @Override public String getDisplayName() { return "8300 PRO"; }
                @Override public String getPrimaryArrow() { return "\u2192"; }
                @Override public float getMainHintArrowXRatio() { return 0.440f; }
                @Override public float getMainHintArrowYRatio() { return 0.2000f; }
                @Override public float getMainHintCircleXRatio() { return 0.607f; }
                @Override public float getMainHintCircleYRatio() { return 0.1770f; }
                @Override public float getMainHintTextXRatio() { return 0.25f; }
                @Override public float getMainHintTextYRatio() { return 0.2f; }
                @Override public String getSecondaryArrow() { return "\u2192"; }
                // In the 8300 power hint, the arrow X of 0.42 lies between the text X of 0.25 and
                // the circle X of 0.693, and text and circle share Y 0.693.
                @Override public float getPowerHintArrowXRatio() { return 0.42f; }
                @Override public float getPowerHintCircleXRatio() { return 0.693f; }
                @Override public float getPowerHintArrowYRatio() { return 0.496f; }
                @Override public float getPowerHintCircleYRatio() { return 0.693f; }
                @Override public float getPowerHintTextXRatio() { return 0.25f; }
                @Override public float getPowerHintTextYRatio() { return 0.693f; }
                @Override public String getModelNumber() { return "8300"; }
                @Override public int getTransactionIndicatorRes() { return R.drawable.ic_transaction_indicator_8300; }
            },
    SEAL_ONE_7300
            {
                @Override public BleDeviceType getDeviceType() { return BleDeviceType.BLE_7300; }
                @Override public int getMainHintFrame() { return 2; }
                @Override public int getPowerHintFrame() { return 2; }
                @Override public int getHelpImageRes() { return R.drawable.img_help_overview_7300; }
                @Override public int getDeviceImageRes() { return R.drawable.img_device_7300; }
                @Override public String getDisplayName() { return "7300 PRO"; }
                @Override public String getPrimaryArrow() { return "\u2191"; }
                // In the 7300 main hint, arrow and circle share X 0.777, the arrow Y of 0.780 lies
                // just past the circle Y of 0.718, and the text Y of 0.87 lies past both.
                @Override public float getMainHintArrowXRatio() { return 0.777f; }
                @Override public float getMainHintArrowYRatio() { return 0.780f; }
                @Override public float getMainHintCircleXRatio() { return 0.777f; }
                @Override public float getMainHintCircleYRatio() { return 0.718f; }
                @Override public float getMainHintTextXRatio() { return 0.7f; }
                @Override public float getMainHintTextYRatio() { return 0.87f; }
                @Override public String getSecondaryArrow() { return "\u2191"; }
                @Override public float getPowerHintArrowXRatio() { return 0.23f; }
                @Override public float getPowerHintCircleXRatio() { return 0.780f; }
                @Override public float getPowerHintArrowYRatio() { return  0.225f; }
                @Override public float getPowerHintCircleYRatio() { return 0.718f; }
                @Override public float getPowerHintTextXRatio() { return 0.30f; }
                @Override public float getPowerHintTextYRatio() { return 0.870f; }
                @Override public String getModelNumber() { return "7300"; }
                @Override public int getTransactionIndicatorRes() { return R.drawable.ic_transaction_indicator_7300; }
            };

    /**
     * Each constant overrides these accessors in its own body, so the per-model data lives in the
     * constant classes rather than in constructor fields.
     */
    public abstract BleDeviceType getDeviceType();
    public abstract int getMainHintFrame();
    public abstract int getPowerHintFrame();
    public abstract int getHelpImageRes();
    public abstract int getDeviceImageRes();
    public abstract String getDisplayName();
    public abstract String getPrimaryArrow();
    public abstract float getMainHintArrowXRatio();
    public abstract float getMainHintArrowYRatio();
    public abstract float getMainHintCircleXRatio();
    public abstract float getMainHintCircleYRatio();
    public abstract float getMainHintTextXRatio();
    public abstract float getMainHintTextYRatio();
    public abstract float getPowerHintTextXRatio();
    public abstract float getPowerHintTextYRatio();
    public abstract String getSecondaryArrow();
    public abstract float getPowerHintArrowXRatio();
    public abstract float getPowerHintArrowYRatio();
    public abstract float getPowerHintCircleXRatio();
    public abstract float getPowerHintCircleYRatio();
    public abstract String getModelNumber();
    public abstract int getTransactionIndicatorRes();
}
