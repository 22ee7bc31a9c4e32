/*
 * Picks an EGL framebuffer config for a GLSurfaceView. chooseConfig asks EGL for every config
 * matching configSpec, then tries a fixed list of colour, depth and stencil combinations through
 * findConfig, which reads each attribute with getConfigAttrib. Each failure is reported through
 * UApp.reportException and Check.fail and returns null. When no preferred combination matches, the
 * first config EGL returned is used and that fallback is reported along with its sizes. configSpec
 * and configValue must be set before chooseConfig runs.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import com.mimeno.jcross.UApp;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Attribute list handed to both eglChooseConfig calls.
     */
    public int[] configSpec;
    /**
     * Out-parameter reused by every getConfigAttrib call; only element 0 is read, so it needs a
     * length of at least 1.
     */
    public int configValue[];

    /**
     * A failed query returns 0, which looks the same as a real size of 0 and so can match a wanted
     * size of 0 in findConfig.
     */
    public final int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib) {
        int[] value = configValue;
        if (egl.eglGetConfigAttrib(display, config, attrib, value)) {
            return value[0];
        }
        return 0;
    }

    /**
     * Returns the first config, in array order, whose depth and stencil fit and whose red, green,
     * blue and alpha sizes match exactly, or null if none does. Depth and stencil are checked
     * first, so colour sizes are read only for configs that pass.
     */
    public final EGLConfig findConfig(int wantRed, int wantGreen, int wantBlue, int wantAlpha, int wantDepth, int wantStencil, EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        for (EGLConfig config : configs) {
            int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
            // -1 accepts any depth or stencil size
            if ((depth == wantDepth || wantDepth == -1) && (stencil == wantStencil || wantStencil == -1)) {
                int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
                if ((red == wantRed) && (green == wantGreen) && (blue == wantBlue) && (alpha == wantAlpha)) {
                    return config;
                }
            }
        }
        return null;
    }

    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        // Get the number of minimally matching EGL configurations
        int[] num_config = new int[1];

        // With a null array and size 0 this call only writes the number of matching configs into
        // num_config.
        if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
            UApp app = UApp.instance;
            Exception e = new IllegalArgumentException("eglChooseConfig failed");
            app.getClass();
            app.reportException(e, false);
            Check.fail("eglChooseConfig failed");
            return null;
        }

        int numConfigs = num_config[0];

        if (numConfigs <= 0) {
            UApp app = UApp.instance;
            Exception e = new IllegalArgumentException("No configs match configSpec");
            app.getClass();
            app.reportException(e, false);
            Check.fail("No configs match configSpec");
            return null;
        }

        EGLConfig[] eglConfigs = new EGLConfig[numConfigs];
        // The second call fills an array sized from the count returned by the first call.
        if (!egl.eglChooseConfig(display, configSpec, eglConfigs, numConfigs, num_config)) {
            UApp app = UApp.instance;
            Exception e = new IllegalArgumentException("");
            app.getClass();
            app.reportException(e, false);
            Check.fail("");
            return null;
        }

        EGLConfig result = null;

        // Preference order: 888 without alpha, 8888, 8888 with 16-bit depth, then 888 and 8888
        // with any depth and stencil, then the 565 forms. A device offering only RGBA8888 with
        // depth 24 and stencil 8 fails the first four tries and matches the fifth.
        result = findConfig(8, 8, 8, 0, 0, 0, egl, display, eglConfigs);
        if (result == null) {
            result = findConfig(8, 8, 8, 8, 0, 0, egl, display, eglConfigs);
            if (result == null) {
                result = findConfig(8, 8, 8, 8, 16, 0, egl, display, eglConfigs);
                if (result == null) {
                    result = findConfig(8, 8, 8, 0, -1, -1, egl, display, eglConfigs);
                    if (result == null) {
                        result = findConfig(8, 8, 8, 8, -1, -1, egl, display, eglConfigs);
                        if (result == null) {
                            result = findConfig(5, 6, 5, 0, 0, 0, egl, display, eglConfigs);
                            if (result == null) {
                                result = findConfig(5, 6, 5, 0, 16, 0, egl, display, eglConfigs);
                                if (result == null) {
                                    result = findConfig(5, 6, 5, 0, -1, -1, egl, display, eglConfigs);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (result == null) {
            UApp app = UApp.instance;
            // The sizes are formatted as digits run together, so RGBA8888 with depth 24 and
            // stencil 8 is reported as 8888-248.
            EGLConfig config = eglConfigs[0];
            int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
            int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
            int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
            int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
            int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
            Exception e = new Exception(
                    "configChooser_fallback_to_first: "
                    +String.format(Locale.US,"%d%d%d%d-%d%d", red, green, blue, alpha, depth, stencil));
            app.getClass();
            app.reportException(e,false);
            result = eglConfigs[0];
        }

        if (result != null) {
            return result;
        }

        UApp app = UApp.instance;
        Exception e = new IllegalArgumentException("No config chosen");
        app.getClass();
        app.reportException(e,false);
        Check.fail("No config chosen");
        return null;
    }
}
