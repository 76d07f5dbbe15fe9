package com.dorrovo.glviewpro

import android.app.Activity
import android.opengl.GLES20

/**
 * A GLES context of the device, made current on the calling thread by the native library.
 */
class GLContextInfo {
    var myRendererName: String = ""
    var myVendorName: String = ""
    var myVersionString: String = ""
    var myGLESVersionString: String = ""

    /** version 1 makes a GLES 1.1 context, 2 a GLES 2.0+ one. */
    fun queryGlRenderer(activity: Activity, version: Int) {
        gvCreateContext(version)
        myRendererName = gvGetString(GLES20.GL_RENDERER)
        myVendorName = gvGetString(GLES20.GL_VENDOR)
        myVersionString = gvGetString(GLES20.GL_VERSION)
        myGLESVersionString = gvGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)
    }

    fun destroy() {
        gvDestroyContext()
    }

    private external fun gvCreateContext(version: Int): Boolean

    private external fun gvGetString(name: Int): String

    private external fun gvDestroyContext()
}
