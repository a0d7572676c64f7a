// Stand-in for Firebase's MessageForwardingService, written for this project from its callers.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

public class MessageForwardingService {
    /** Hands the intent to the service, which would deliver the message to the game. */
    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }
}
