package com.mimeno.jcross;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import unnamed.BaseActivity;
import unnamed.BaseFragment;

/**
 * The name the older screens and dialogs give the app's base activity. unnamed.BaseActivity extends it, so every
 * screen of the app is one; the helpers here hand on to BaseActivity's.
 */
public abstract class BaseAdActivity extends Activity {

    /** A part that hears the activity's results; the older name of BaseFragment. */
    public abstract static class LifecycleCallback extends BaseFragment {
        public boolean onActivityResult2(int requestCode, int resultCode, Intent data) {
            return false;
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return onActivityResult2(requestCode, resultCode, data);
        }
    }

    public static void enableSoundFxReqByPref(View root) {
        BaseActivity.enableSoundFxReqByPref(root);
    }

    public static void setSoundEffectsRecursive(View root, boolean enabled) {
        BaseActivity.setSoundEffectsRecursive(root, enabled);
    }

    public static void setSoundFx(View view, boolean enabled) {
        BaseActivity.setSoundEffectsRecursive(view, enabled);
    }

    public static void applyStatusBar(Context context, Window window) {
        BaseActivity.applyStatusBarStyle(context, window);
    }

    public static void applyFullscreenFlag(Window window) {
        BaseActivity.applyFullscreenFlag(window);
    }

    public boolean isStarted() {
        return ((BaseActivity) this).started;
    }

    public Handler getHandler() {
        return ((BaseActivity) this).obtainHandler();
    }

    public Handler getUiHandler() {
        return getHandler();
    }

    public void onFullscreenChanged(boolean fullscreen) {
    }

    /** The guild's progress was replaced: the screen shows its content anew. */
    public void onLayoutInflated() {
        ((BaseActivity) this).onRefreshRequested();
    }

    /** A bought item has arrived: the screen shows its content anew. */
    public void dispatchMessage(String sku) {
        ((BaseActivity) this).onRefreshRequested();
    }

    public void addLifecycleCallback(LifecycleCallback callback) {
        ((BaseActivity) this).listeners.add(callback);
    }

    public void removeLifecycleCallback(LifecycleCallback callback) {
        ((BaseActivity) this).listeners.remove(callback);
    }
}
