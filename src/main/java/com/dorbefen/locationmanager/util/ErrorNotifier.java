/*
 * Holds a context, a title and a message, and when run shows them in one long Toast with the title
 * on its own first line. Being a Runnable, it can be posted to the main looper.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error's title and message to the user in a Toast.
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ErrorNotifier(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
