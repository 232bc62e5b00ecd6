/*
 * Keeps one EGL window surface, and the context that draws into it, for each parent EGL context,
 * in a static map keyed by that parent. register builds a holder only when the key is absent: it
 * picks a recordable RGB888 config, creates a context that shares with the parent, and wraps the
 * given Surface in a window surface. forContext looks a holder up, and destroy tears it down and
 * drops its entry. Callers share the map, which has no locking, and each holder owns its Surface
 * until destroy releases it.
 */
package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import java.util.HashMap;

@SuppressLint({"NewApi"}) public final class EglSurfaceHolder
{
    // Created lazily by register; forContext and destroy treat null as an empty map.
    private static HashMap<EGLContext, EglSurfaceHolder> contexts = null;

    EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    EGLContext context = EGL14.EGL_NO_CONTEXT;
    EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private Surface windowSurface;

    // Throws NullPointerException for a null window, and RuntimeException when display, config,
    // context or surface creation fails.
    private EglSurfaceHolder(EGLContext parentContext, Surface window)
    {
        if (window != null)
        {
            this.windowSurface = window;

            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

            if (display == EGL14.EGL_NO_DISPLAY)
            {
                throw new RuntimeException("unable to get EGL14 display");
            }

            // The renderable type and the context client version come from GalveraNativeBridge,
            // with defaults of EGL_OPENGL_ES2_BIT and 2.
            int renderableTypeBitmask = GalveraNativeBridge.getInt("egl-renderable-type", EGL14.EGL_OPENGL_ES2_BIT);
            int glesClientVersion = GalveraNativeBridge.getInt("egl-client-version", 2);

            // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a video encoder;
            // only 8 bits each of red, green and blue are required.
            int[] attribList = new int[]{
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, renderableTypeBitmask,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only the first matching config is fetched; numConfigs[0] < 1 means nothing matched.
            if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] < 1)
            {
                throw new RuntimeException("unable to find EGL config");
            }

            int[] contextAttribList = new int[]{
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, glesClientVersion,
                    EGL14.EGL_NONE
            };

            // Passing parentContext makes the new context share GL objects with the parent.
            this.context = EGL14.eglCreateContext(display, configs[0], parentContext, contextAttribList, 0);
            if (this.context == null || this.context == EGL14.EGL_NO_CONTEXT)
            {
                throw new RuntimeException("null context");
            }

            int[] surfaceAttributes = new int[]{
                    EGL14.EGL_NONE
            };

            this.surface = EGL14.eglCreateWindowSurface(display, configs[0], window, surfaceAttributes, 0);
            if (this.surface == null || this.surface == EGL14.EGL_NO_SURFACE)
            {
                // The context is destroyed before throwing because the half-built holder is never
                // stored, so nothing else could free it.
                EGL14.eglDestroyContext(display, this.context);
                throw new RuntimeException("surface was null");
            }
        }
        else
        {
            throw new NullPointerException();
        }
    }

    public static EglSurfaceHolder forContext(EGLContext parentContext)
    {
        EglSurfaceHolder requestedHolder = null;
        if (contexts != null)
        {
            requestedHolder = contexts.get(parentContext);
        }

        return requestedHolder;
    }

    // Returns false and keeps the existing holder when the key is already present; constructor
    // exceptions reach the caller and nothing is stored.
    public static boolean register(EGLContext parentContext, Surface window)
    {
        boolean succeeded = false;

        if (contexts == null)
        {
            contexts = new HashMap<EGLContext, EglSurfaceHolder>();
        }

        if (contexts.get(parentContext) == null)
        {
            contexts.put(parentContext, new EglSurfaceHolder(parentContext, window));
            succeeded = true;
        }

        return succeeded;
    }

    // Does nothing when no holder is registered for parentContext.
    public static void destroy(EGLContext parentContext)
    {
        if (contexts != null && contexts.get(parentContext) != null)
        {
            EglSurfaceHolder holder = contexts.get(parentContext);

            if (holder.display != EGL14.EGL_NO_DISPLAY)
            {
                EGLContext localContext = EGL14.eglGetCurrentContext();
                EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

                // EGL defers destroying a context or surface that is still current, so the holder
                // is unbound first if this thread has it bound.
                if (localContext == holder.context ||
                        drawSurface == holder.surface || readSurface == holder.surface)
                {
                    EGL14.eglMakeCurrent(holder.display,
                            EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);

                }

                EGL14.eglDestroySurface(holder.display, holder.surface);
                EGL14.eglDestroyContext(holder.display, holder.context);
            }

            // The holder owns the window Surface, so it is released even when the display is
            // already EGL_NO_DISPLAY.
            holder.windowSurface.release();

            // Resetting the handles means any code still holding this holder sees the no-display,
            // no-context and no-surface values instead of freed ones.
            holder.display = EGL14.EGL_NO_DISPLAY;
            holder.context = EGL14.EGL_NO_CONTEXT;
            holder.surface = EGL14.EGL_NO_SURFACE;
            holder.windowSurface = null;

            // Removing the entry last lets register create a new holder for the same parent.
            contexts.remove(parentContext);
        }
    }
}
