/*
 * Loads the firmware image bundled as a raw resource for a product model number and reads the
 * whole of it into a byte array. getFirmware is the synchronized entry point on the single
 * INSTANCE, so concurrent callers read one at a time.
 */
package com.fenbevex.sealoneble.utils;

import android.content.Context;
import android.content.res.Resources;

import com.fenbevex.sealoneble.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public enum FirmwareLoader
{
    INSTANCE;

    private byte[] readFirmware(Context context, String modelNumber)
    {
        byte[] firmware = null;
        int firmwareRawId;
        // Only "7300" and "8300" map to a resource; any other number, such as "9300", returns null
        // without opening anything.
        switch (modelNumber)
        {
            case "7300":
                firmwareRawId = R.raw.fw7300;
                break;
            case "8300":
                firmwareRawId = R.raw.fw8300;
                break;
            default:
                return null;
        }

        Resources resources = context.getResources();
        try (InputStream inputReader = resources.openRawResource(firmwareRawId))
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte data[] = new byte[2048];
            int count;
            // Each read refills the 2048-byte buffer from its start. The loop ends when read
            // returns -1 at end of stream.
            while ((count = inputReader.read(data, 0, data.length)) > 0)
            {
                outputStream.write(data, 0, count);
            }
            firmware = outputStream.toByteArray();
        } catch (IOException e)
        {
            // firmware stays null on an IOException, so a read failure returns null just as an
            // unknown model does.
            Timber.e(e);
        }
        return firmware;
    }

    public synchronized byte[] getFirmware(Context context, String modelNumber)
    {
        // Reads the resource again on every call; nothing is cached.
        return readFirmware(context, modelNumber);
    }
}
