/*
 * Startup checks that adjust stored settings and rendering limits. checkImageQualityReset resets
 * the default quality once each time a version counter is raised. checkTextureSize opens a
 * throwaway offscreen OpenGL ES 2 context just long enough to read the maximum texture size, then
 * passes that size to RenderHelper.
 */
package com.obletix.imagecombinersource;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.obletix.graphics.RenderHelper;
import com.obletix.help.SettingsHelper;

public class StartChecker {
	private static final String LOG_TAG = "StartChecker";
    /**
     * Raising this number makes the quality reset run once more on every install whose stored
     * counter is below it.
     */
    private static int resetQualityCounter = 1;
    private static int currentapiVersion = android.os.Build.VERSION.SDK_INT;

	public static void checkImageQualityReset(Context context) {
		int resetCounter = SettingsHelper.getDefaultQualityReset(context);
        // With the constant at 1, a stored counter of 0 resets quality to "1" and stores 1. Later
        // calls then read 1 and skip the reset.
        if (resetCounter < resetQualityCounter) {
            SettingsHelper.setDefaultQuality(context, "1");
			SettingsHelper.setDefaultQualityReset(context, resetQualityCounter);
        }
	}

    public static void checkTextureSize(Context context) {
        int[] maxSize = new int[1];
        // EGL14 exists only from API 17; on older versions nothing is queried and RenderHelper is
        // not updated.
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // query GL_MAX_TEXTURE_SIZE through a temporary offscreen EGL context
                EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] vers = new int[2];
                // Both version numbers go into one array, major at index 0 and minor at index 1.
                EGL14.eglInitialize(dpy, vers, 0, vers, 1);

                int configAttr[] = {
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfig = new int[1];

                EGL14.eglChooseConfig(dpy, configAttr, 0, configs, 0, configs.length, numConfig, 0);

                int numConfigs = numConfig[0];
                EGLConfig cfg = configs[0];

                int surfAttribs[] = {
                        EGL14.EGL_WIDTH, 64,
                        EGL14.EGL_HEIGHT, 64,
                        EGL14.EGL_NONE
                };

                // glGetIntegerv needs a current context, and making a context current needs a
                // surface. A small 64x64 pbuffer is created purely for that.
                EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, cfg, surfAttribs, 0);

                int ctxAttrib[] = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                };


                EGLContext ctx = EGL14.eglCreateContext(dpy, cfg, EGL14.EGL_NO_CONTEXT,
                        ctxAttrib, 0);

                EGL14.eglMakeCurrent(dpy, surf, surf, ctx);

                int[] maxSizeArray = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSizeArray, 0);
                maxSize[0] = maxSizeArray[0];
                Log.i(LOG_TAG, "max texture size is " + maxSize[0]);

                // The context is unbound before the surface and context are destroyed, and the
                // display is terminated last.
                EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(dpy, surf);
                EGL14.eglDestroyContext(dpy, ctx);
                EGL14.eglTerminate(dpy);

                // A zero result, for example when no context could be made current, leaves
                // RenderHelper untouched. Any Java exception on the way is printed and ignored.
                if (maxSize[0] > 0) {
                    RenderHelper.setMaxTextureSize(maxSize[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
