package com.mimeno.jcross;

import android.opengl.GLSurfaceView;

import app.gfx.Logger;

import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class BoardView implements GA.GameSurfaceCallbacks
{
    private GA game;
    private TouchGLSurfaceView view;
    private BoardRenderer renderer;
    private GA.GameListener listener;

    /**
     * volatile so a write from one thread is seen by others without locking; starts at -1.
     */
    private volatile int activeCellIndex = -1;


    private static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * Every size is 0, and EGL treats these sizes as minimums, so this spec matches every
         * config; the real selection is done in chooseBestConfig. EGL_NONE ends the attribute
         * list.
         */
        protected int[] configSpec = new int[] {
                EGL10.EGL_RED_SIZE, 0,
                EGL10.EGL_GREEN_SIZE, 0,
                EGL10.EGL_BLUE_SIZE, 0,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };

        boolean d565;

        EglConfigChooser(boolean force565) {
            d565 = force565;
        }

        /**
         * One out-parameter buffer reused by every attribute query of this chooser.
         */
        int[] attribValue = new int[1];

        /**
         * Falls back to defaultValue when the query fails, so a failed query counts as size 0 in
         * find.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig conf, int attribute, int defaultValue) {
            if (egl.eglGetConfigAttrib(display, conf, attribute, attribValue))
                return attribValue[0];
            return defaultValue;
        }

        private String describeConfig(EGL10 egl, EGLDisplay display, EGLConfig conf) {
            int r = getConfigAttrib(egl, display, conf, EGL10.EGL_RED_SIZE, 0);
            int g = getConfigAttrib(egl, display, conf, EGL10.EGL_GREEN_SIZE, 0);
            int b = getConfigAttrib(egl, display, conf, EGL10.EGL_BLUE_SIZE, 0);
            int a = getConfigAttrib(egl, display, conf, EGL10.EGL_ALPHA_SIZE, 0);
            int d = getConfigAttrib(egl, display, conf, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, conf, EGL10.EGL_STENCIL_SIZE, 0);

            // For example sizes 8,8,8,0 with depth 16 and stencil 0 give "8880-160".
            return String.format(Locale.US, "%d%d%d%d-%d%d", r, g, b, a, d, s);
        }

        /**
         * Alpha is always 0 here; tries no depth, then 16-bit depth, then any depth and stencil.
         */
        private EGLConfig find565(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            EGLConfig result;

            result = find(5, 6, 5, 0, 0, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(5, 6, 5, 0, 16, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(5, 6, 5, 0, -1, -1, egl, display, configs);
            if (result != null)
                return result;

            return null;
        }

        // A depth or stencil size of -1 matches any value
        private EGLConfig find(int r, int g, int b, int a, int d, int s, EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            int _r, _g, _b, _a, _d, _s;

            for (EGLConfig config : configs) {
                _d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                _s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                // Color and alpha sizes must match exactly, not as minimums, and the first match
                // in array order wins.
                if ((_d == d || d == -1) && (_s == s || s == -1)) {
                    _r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    _g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    _b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    _a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                    if (_r == r && _g == g && _b == b && _a == a) {
                        Logger.log("egl_conf: " + _r +  " " + _g +  " " + _b +  " " + _a +  " " + _d +  " " + _s);
                        return config;
                    }
                }
            }

            return null;
        }

        /**
         * Tries exact RGB 888 without alpha, depth or stencil first, then with alpha, then with
         * 16-bit depth, then with any depth and stencil. 565 goes first when d565 is set,
         * otherwise only after every 888 attempt fails.
         */
        public EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            EGLConfig result;

            if (d565) {
                result = find565(egl, display, configs);
                if (result != null)
                    return result;
            }

            result = find(8, 8, 8, 0, 0, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 8, 0, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 8, 16, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 0, -1, -1, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 8, -1, -1, egl, display, configs);
            if (result != null)
                return result;

            if (!d565) {
                result = find565(egl, display, configs);
                if (result != null)
                    return result;
            }

            // configs is never empty here because chooseConfig rejects a count of zero, so
            // configs[0] exists.
            UApp.instance.reportError(new Exception("configChooser_fallback_to_first: " + describeConfig(egl, display, configs[0])), false);
            return configs[0];
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] num_config = new int[1];
            // This first call passes no array and only fetches the number of matching configs,
            // which sizes the array for the second call.
            if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
                UApp.instance.reportError(new IllegalArgumentException("eglChooseConfig failed"), false);
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                UApp.instance.reportError(new IllegalArgumentException("No configs match configSpec"), false);
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config)) {
                UApp.instance.reportError(new IllegalArgumentException("eglChooseConfig#2 failed"), false);
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }

            EGLConfig config = chooseBestConfig(egl, display, configs);
            if (config == null) {
                UApp.instance.reportError(new IllegalArgumentException("No config chosen"), false);
                throw new IllegalArgumentException("No config chosen");
            }
            return config;
        }
    }

    static class Batch {
        int count;
        ArrayList items = new ArrayList();
    }
    
    static class Particle {
        float l, t, r, b;
        float age;
        float alpha;
    }
}
