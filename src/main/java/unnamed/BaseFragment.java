package unnamed;

import android.content.Intent;

import java.util.ArrayList;

/**
 * A part of a screen that follows its activity (registered in BaseActivity.listeners): list
 * updates, resume, pause, destroy and activity results.
 */
public abstract class BaseFragment {
    public void onListUpdated(ArrayList list) {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    /** true when the result was consumed */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return onActivityResult(requestCode, resultCode, data);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
