// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (no registry serves Firebase):
// one push, its data held as a Bundle.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** An intent whose extras are the push's data. */
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        return intent;
    }
}
