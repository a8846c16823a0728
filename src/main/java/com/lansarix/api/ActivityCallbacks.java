/*
 * Declares one method per Android activity callback, with the same arguments, for the host
 * activity to forward. Origin.getActivityInterface hands out the library's implementation. Only
 * onBackPressed returns a value, and the activity must act on it.
 */
package com.lansarix.api;

import android.content.Intent;
import android.os.Bundle;

/**
 * The activity's lifecycle events, as the overlay wants to hear them.
 */
public interface ActivityCallbacks {
    void onCreate(Bundle savedInstanceState);

    void onRestoreInstanceState(Bundle outState);

    void onStart();

    void onResume();

    void onRestart();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onWindowFocusChanged(boolean hasFocus);

    /**
     * @return true when the activity should go back as usual, false when the overlay took the key.
     */
    boolean onBackPressed();
}
