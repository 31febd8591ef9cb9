/*
 * A Timber tree that, once activated, collects every log call into an in-memory text buffer. On
 * flush it wraps that buffer in a diagnostic report sent through the user's mail app. activate
 * starts a fresh buffer, and log appends the timestamp, priority, derived tag and message while
 * the tree is active. flush stops collection, puts device, Android, location and Bluetooth details
 * in front of the buffer, and opens an email chooser. activate must run before flush, because
 * flush reads the buffer that activate creates.
 */
package com.fenbevex.sealoneble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fenbevex.sealoneble.services.internal.SobsaPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class MailLoggingTree extends Timber.Tree
{
    private static final String LOG_MAIL_RECIPIENT = "logs@device-vendor.example";
    /**
     * Matches a trailing "$" followed by digits, the suffix of anonymous classes. "Foo$Inner$2"
     * becomes "Foo$Inner", while "Foo$1$Bar" is unchanged because the match must sit at the end.
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("\\$\\d+$");
    private final Context mContext;
    private boolean mActivated;
    private StringBuilder mLogBuffer;
    /**
     * Shared by log and flush; SimpleDateFormat keeps mutable state, and log uses it under the
     * tree's lock.
     */
    private final SimpleDateFormat mDateFormatter;
    /**
     * nextTag removes the value after reading it, so a tag stored here applies to one log call on
     * that thread.
     */
    private static final ThreadLocal<String> NEXT_TAG = new ThreadLocal<>();

    public MailLoggingTree(Context context)
    {
        mContext = context;
        mDateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.GERMANY);
    }

    /**
     * Returns the manually set next tag if there is one, otherwise the simple name of the first
     * calling class outside this tree and Timber, without anonymous class suffixes (e.g.,
     * {@code Foo$1} becomes {@code Foo}).
     */
    private String createTag()
    {
        String tag = nextTag();
        if (tag != null)
        {
            return tag;
        }

        // A new Throwable captures the current call stack, whose first frames belong to this class
        // and to Timber.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace == null) return "(CustomTag1)";
        if (stackTrace.length < 6) return "(CustomTag2)";

        for (StackTraceElement element : stackTrace)
        {
            if (element != null)
            {
                String className = element.getClassName();
                if (className != null)
                {
                    // contains matches the simple names anywhere in the full class name, so nested
                    // classes such as "timber.log.Timber$Tree" are skipped as well.
                    if (!className.contains(MailLoggingTree.class.getSimpleName()) && !className.contains(Timber.class.getSimpleName()))
                    {
                        tag = className;
                        break;
                    }
                }
            }
        }

        if (tag == null) return "(CustomTag3)";

        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if (m.find())
        {
            tag = m.replaceAll("");
        }

        try
        {
            // lastIndexOf gives -1 for a name without a package, and -1 + 1 = 0 keeps the whole
            // string; "a.b.Foo$1" ends up as "Foo".
            return tag.substring(tag.lastIndexOf('.') + 1);
        } catch (Exception e)
        {
            Timber.e(e);
        }

        return tag;
    }

    /**
     * Priorities outside the six Log levels print as the number itself, so 9 gives "[9]".
     */
    private String getPriorityString(int priority)
    {
        switch (priority)
        {
            case Log.ERROR:
                return "[ERROR]";
            case Log.INFO:
                return "[INFO]";
            case Log.WARN:
                return "[WARN]";
            case Log.DEBUG:
                return "[DEBUG]";
            case Log.ASSERT:
                return "[ASSERT]";
            case Log.VERBOSE:
                return "[VERBOSE]";

            default:
                return "[" + priority + "]";
        }
    }

    private boolean locationPermissionGranted()
    {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Return the manually set next tag.
     */
    private String nextTag()
    {
        String tag = NEXT_TAG.get();
        if (tag != null)
        {
            NEXT_TAG.remove();
        }
        return tag;
    }

    /**
     * Replaces any earlier buffer, so text collected before a previous activate is dropped.
     */
    public void activate()
    {
        mActivated = true;
        mLogBuffer = new StringBuilder();
    }

    public void flush()
    {
        // Collection stops before the report is built, so log calls made while flushing are not
        // added to it.
        mActivated = false;

        StringBuilder buffCompute = new StringBuilder();
        buffCompute.append("Device Name: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(' ').append(Build.PRODUCT).append('\n')
                .append("Android Version: ").append(Build.VERSION.SDK_INT).append('\n')
                .append("Report Time: ").append(mDateFormatter.format(new Date())).append('\n');

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try
        {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex)
        {
            // GPS state unavailable; report it as not enabled
        }

        buffCompute.append("Location Services are ").append(gpsEnabled ? "" : "not ").append("enabled").append('\n')
                .append("Location Permission is ").append(locationPermissionGranted() ? "" : "not ").append("granted").append('\n');

        List<BluetoothDevice> devices = SobsaPreferences.getRemoteDevices(mContext,
                BluetoothAdapter.getDefaultAdapter());
        buffCompute.append("Number of Paired Devices: ").append(devices.size()).append('\n')
                .append(BluetoothAdapter.getDefaultAdapter().isEnabled() ? "Bluetooth is enabled" : "Bluetooth is not enabled").append('\n')
                .append("\n\n").append(mLogBuffer.toString());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{LOG_MAIL_RECIPIENT});
        intent.putExtra(Intent.EXTRA_SUBJECT, "SO Connect Log Report Android");
        intent.putExtra(Intent.EXTRA_TEXT, buffCompute.toString());
        // The selector limits the chooser to apps that handle mailto: links, while the ACTION_SEND
        // intent still carries the recipient, subject and body.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
        Intent chooser = Intent.createChooser(intent, "Send email...");
        // NEW_TASK is needed because mContext may not be an Activity; starting an activity from
        // another kind of context without it throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }

    public boolean isActivated()
    {
        return mActivated;
    }

    /**
     * synchronized so that entries from different threads are appended whole and one after
     * another.
     */
    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t)
    {
        // While not activated, nothing is formatted or buffered.
        if (!mActivated) return;

        String time = mDateFormatter.format(new Date());
        // Timber's tag argument is ignored; the tag comes from createTag and the call stack.
        String msgTag = createTag();

        StringBuilder msgBuffer = new StringBuilder();
        msgBuffer.append(time).append("\n");
        msgBuffer.append(getPriorityString(priority)).append("\n");
        msgBuffer.append(msgTag).append(' ').append(message).append('\n');
        if (t != null)
        {
            String exception = Log.getStackTraceString(t);
            msgBuffer.append(exception).append('\n');
        }
        mLogBuffer.append(msgBuffer);
    }
}
