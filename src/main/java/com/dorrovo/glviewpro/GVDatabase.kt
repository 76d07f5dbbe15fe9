/*
 * Copies the GPU database out of the native library into Kotlin objects. load reads the whole
 * asset and hands the bytes to the native parser. It then walks three native cursors in turn:
 * extensions, then renderers with their extension lists, then vendors with their renderer lists.
 * Each cursor works as Begin, then argument-free getters that read the current entry, then Next; a
 * zero return from Begin or Next ends that walk. Renderers and vendors refer to extensions and
 * renderers by hash only, to be looked up in the maps.
 */
package com.dorrovo.glviewpro

import android.content.Context

/** myHash is the vendor's index in GVDatabase.myVendors; myRenderers holds renderer hashes. */
class GVVendor(val myHash: Int, val myName: String?, var myIsNew: Boolean?, val myImage: Int,
               val myOsMaskId: Int, val myRenderers: List<Int>)

/** myOsId is an OperatingSystem ordinal; myExtensions holds extension hashes. */
class GVRenderer(val myHash: Int?, val myName: String?, val myVersion: String?, var myIsNew: Boolean?,
                 val myOsId: Int, val myImage: Int, val myExtensions: List<Int>)

class GVExtension(val myHash: Int, val myName: String?, var myIsSupported: Boolean?)

/**
 * The GPU database, parsed by the native library from an asset and read back through its
 * iterators.
 */
class GVDatabase {
    var myVendors: List<GVVendor>? = null
    var myRenderers: Map<Int, GVRenderer>? = null
    var myExtensions: Map<Int, GVExtension>? = null

    fun load(owner: GLviewInterface, context: Context, filename: String) {
        // use closes the asset stream even when reading throws.
        val buffer = context.assets.open(filename).use { it.readBytes() }
        owner.oevReadDatabase(buffer, buffer.size)

        val extensions = mutableMapOf<Int, GVExtension>()
        var valid = owner.gvExtensionBegin()
        while (valid != 0) {
            val hash = owner.gvExtensionGetHash()
            // Every extension starts unsupported; a repeated hash replaces the earlier entry.
            extensions[hash] = GVExtension(hash, owner.gvExtensionGetName(), false)
            valid = owner.gvExtensionsNext()
        }

        val renderers = mutableMapOf<Int, GVRenderer>()
        valid = owner.gvRendererBegin()
        while (valid != 0) {
            val hash = owner.gvRendererGetHash()
            val rendererExtensions = mutableListOf<Int>()
            // The inner cursor is keyed by this renderer's hash and runs to its end before
            // gvRendererNext moves the outer cursor.
            var extension = owner.gvRendererToExtensionBeginByHash(hash)
            while (extension != 0) {
                rendererExtensions.add(owner.gvRendererToExtensionHash())
                extension = owner.gvRendererToExtensionNext()
            }
            val osId = owner.gvRendererGetOsId()
            renderers[hash] = GVRenderer(hash, owner.gvRendererGetName(), owner.gvRendererGetVersion(),
                owner.gvRendererGetIsNewByHash(hash), osId, owner.gvDatabaseGetOsImageRenderer(osId),
                rendererExtensions)
            valid = owner.gvRendererNext()
        }

        val vendors = mutableListOf<GVVendor>()
        valid = owner.gvVendorBegin()
        while (valid != 0) {
            val vendorRenderers = mutableListOf<Int>()
            var renderer = owner.gvVendorToRendererBegin()
            while (renderer != 0) {
                vendorRenderers.add(owner.gvVendorToRenderHash())
                renderer = owner.gvVendorToRendererNext()
            }
            // myHash is the list position: the first vendor gets 0 and the third gets 2, so
            // myVendors[v.myHash] is v.
            vendors.add(GVVendor(vendors.size, owner.gvVendorGetName(), owner.gvVendorGetIsNew(),
                owner.gvVendorGetIcon(), owner.gvVendorGetOsMaskId(), vendorRenderers))
            valid = owner.gvVendorNext()
        }

        // The fields are assigned only after all three walks, so an exception midway leaves their
        // previous values.
        myExtensions = extensions
        myRenderers = renderers
        myVendors = vendors
    }
}
