package com.dorrovo.glviewpro

import androidx.lifecycle.ViewModel

/**
 * Keeps the booted GLviewInterface across activity re-creation.
 */
class GLViewModel : ViewModel() {
    var isPreQueryExecuted: Boolean = false
    var myInterface: GLviewInterface? = null
}
