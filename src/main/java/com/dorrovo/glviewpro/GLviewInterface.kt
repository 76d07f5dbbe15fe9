/*
 * Gathers graphics and device information for display and reporting: it loads text and JSON
 * assets, reads device, CPU, memory and display details, and asks native functions for OpenGL ES
 * and Vulkan data as XML, which it converts into Node trees. The native library is loaded in
 * preQuery, so preQuery must run before query or any external function. query then fills the GL
 * fields, the Vulkan fields and the display strings in that order. generateReports asks the native
 * side to write report files into the cache directory and reads them back. Persistent flags live
 * in the activity's private preferences, and everything else is held in public mutable fields that
 * callers read after the queries.
 */
package com.dorrovo.glviewpro

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.content.edit
import java.io.File
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Keeps the activity passed in, and most methods work only while it is set. The context getter
 * fails with a NullPointerException if myActivity has been cleared.
 */
class GLviewInterface(mainActivity: MainActivity) {
    var myUrl: String? = null
    /**
     * Preferences scoped to this activity in private mode, so the pro and upload flags survive
     * restarts of the app.
     */
    private val preferences: SharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE)
    var myIsFreeMode: Boolean = false
    /**
     * The getter ORs the stored flag with myIsFreeMode, so free mode reports pro without writing
     * anything. Setting false while myIsFreeMode is true still reads back as true.
     */
    var myIsProVersion: Boolean
        get() = preferences.getBoolean(KEY_IS_PRO_VERSION, false) or myIsFreeMode
        set(value) {
            preferences.edit {
                putBoolean(KEY_IS_PRO_VERSION, value)
            }
        }

    /**
     * Persisted across launches, unlike myWasUploadedForThisSession, which resets with each new
     * instance.
     */
    var myWasUploaded: Boolean
        get() = preferences.getBoolean("key_is_uploaded", false)
        set(value) {
            preferences.edit {
                putBoolean("key_is_uploaded", value)
            }
        }
    /**
     * Stays null until preQuery fills it, and getLocalizedString returns an empty string in the
     * meantime.
     */
    var myLocalizedStrings: Map<Int, String>? = null
    var myUploadError: String? = null
    var myAppFeatures: Map<String,String>? = null
    /// flag of upload state for current session
    var myWasUploadedForThisSession: Boolean = false
    var myPurchaseObserver: PurchaseHandler? = null
    var myDatabase: GVDatabase = GVDatabase()
    // SELECTED VENDOR
    var mySelectedVendor: Int = 0
    // SELECTED RENDERER
    var mySelectedRenderer: Int = 0
    // SELECTED FEATURE PAGE
    var mySelectedPage: Int = 0
    // GL STRINGS
    var myGLRendererName: String = ""
    var myGLVendorName: String = ""
    var myGLVersionString: String = ""
    var myGLESVersionString: String = ""
    /**
     * queryVk sets this to null when a Vulkan tree is returned but lacks the nested device and
     * property elements it reads the version from.
     */
    var myVkVersionString: String? = ""
    var myLogoName: String = ""
    var myAppConfig: AppConfig? = null
    var myVkSupportRT: Boolean = false
    var myVkSupportCS: Boolean = false
    // ID STRING
    var myModelID: String = ""
    // CPU STRING
    var myCpuString: String = ""
    /**
     * Index of the GL context most recently queried. queryGL leaves it at 1, and generateReports
     * passes it to the native GL report calls.
     */
    var myGLContextIndex: Int = 0
    // OS STRING
    var myOperatingSystemVersion: String = ""
    // RAM STRING
    var myTotalMemoryHeader: String? = ""
    // DISPLAY STRINGS
    var myDisplayHeader: String? = ""
    var myResolutionHeader: String? = ""
    var myScreenDensityHeader: String? = ""
    // GL SECTION
    var myGLXml: String? = ""
    var myVkXml: String? = ""
    // VULKAN SECTION
    var myVkNode: Node? = null
    /**
     * queryGL appends two entries on every call and nothing clears the list, so calling query
     * twice leaves four entries.
     */
    var myGLNodes: MutableList<Node?> = mutableListOf()
    // CURRENT SELECTED OS
    var mySelectedOs: OperatingSystem = OperatingSystem.Android
    // CURRENT ACTIVITY
    var myActivity: Activity? = null;

    init {
        myActivity = mainActivity
    }

    val context : Activity
        get(){
            return myActivity!!
        }

    /**
     * Reads the whole asset and decodes it into AppConfig with the default Json settings, so
     * unknown keys or malformed text throw. A missing asset throws IOException to the caller.
     */
    fun loadAmplifyConfig(myContext: Context): AppConfig {
        val inputStream = myContext.assets.open("amplifyconfiguration.json")
        val jsonString = inputStream.bufferedReader().use { it.readText() }

        return Json.decodeFromString(jsonString)
    }

    /**
     * Returns only the inner map stored under "share", or null when that key is absent or the
     * asset cannot be read. A JSON decoding error is not caught here.
     */
    fun loadAppFeatures(myContext: Context): Map<String, String>? {
        return try {
            val inputStream = myContext.assets.open("AppFeatures.json")
            val jsonString = inputStream.bufferedReader().use { it.readText() }

            val jsonElement = Json.decodeFromString<Map<String, Map<String,String>>>(jsonString)
            val shareElement = jsonElement.get("share")

            shareElement
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Keeps each line of the form $12 = "Vendor"; as key 12 with value Vendor. The value match is
     * greedy up to the last quote before ";", lines that do not match are skipped, and a repeated
     * key keeps its last value. On any exception it prints the trace and returns whatever was
     * collected.
     */
    fun loadLocalizedStrings(context: Context): Map<Int, String> {
        val localizedStrings = mutableMapOf<Int,String>()
        try {
            // Load file from assets
            val inputStream = context.assets.open("Localizable.strings")
            val reader = inputStream.bufferedReader()
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                val matchResult = Regex("""\$(\d+)\s*=\s*"(.*)";""").find(line!!)
                if (matchResult != null) {
                    val key = matchResult.groups[1]?.value?.toIntOrNull()
                    val value = matchResult.groups[2]?.value
                    if (key != null && value != null) {
                        localizedStrings[key] = value
                    }
                }
            }
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return localizedStrings
    }

    /**
     * Builds a DOM from the string and converts its root element recursively. Malformed XML makes
     * the parser throw to the caller.
     */
    fun parseXml(xmlString: String): Node {
        val docBuilderFactory = DocumentBuilderFactory.newInstance()
        val docBuilder = docBuilderFactory.newDocumentBuilder()
        val document: Document = docBuilder.parse(InputSource(StringReader(xmlString)))
        return parseNode(document.documentElement)
    }

    private fun parseNode(element: Element): Node {
        val nodeName = element.nodeName
        val attributes = parseAttributes(element)
        val children = parseChildren(element)
        return Node(nodeName, attributes, children)
    }

    private fun parseAttributes(element: Element): Map<String, String> {
        val attributes = mutableMapOf<String, String>()
        val attrList = element.attributes
        for (i in 0 until attrList.length) {
            val attr = attrList.item(i)
            attributes[attr.nodeName] = attr.nodeValue
        }
        return attributes
    }

    /**
     * Only element children are kept, so text and comment nodes are dropped. A leaf gets null
     * rather than an empty list, which is why readers such as queryVk check children for null.
     */
    private fun parseChildren(element: Element): List<Node>? {
        val children = mutableListOf<Node>()
        val childList = element.childNodes
        for (i in 0 until childList.length) {
            val child = childList.item(i)
            if (child.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                children.add(parseNode(child as Element))
            }
        }
        return if (children.isEmpty()) null else children
    }

    /**
     * Integer division by 2^30 truncates, so a totalMem of 8,000,000,000 bytes gives 7.
     */
    fun getTotalRam(context: Context): Long {
        val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        actManager.getMemoryInfo(memInfo)
        return memInfo.totalMem / (1024 * 1024 * 1024)
    }

    /**
     * Density comes from the resources and resolution from the default display. Without an
     * activity, dm stays zeroed, giving "0 x 0" and "null ppi". The screen size matches at most
     * one label, each ending in a space. An undefined size leaves an empty header.
     */
    fun queryDisplay() {
        // display stat
        val dm: DisplayMetrics = DisplayMetrics()
        myActivity?.windowManager?.defaultDisplay?.getMetrics(dm)
        myScreenDensityHeader = "${myActivity?.resources?.displayMetrics?.densityDpi} ppi"
        myResolutionHeader = "${dm.widthPixels} x ${dm.heightPixels}"
        val screenSize = myActivity?.resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK) ?: 0
        myDisplayHeader = ""
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            myDisplayHeader += "XLARGE "
        }
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            myDisplayHeader += "LARGE "
        }
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            myDisplayHeader += "NORMAL "
        }
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            myDisplayHeader += "SMALL "
        }
    }

    /**
     * These external functions resolve against the library loaded in preQuery, and calling any of
     * them earlier throws UnsatisfiedLinkError.
     */
    external fun gvDatabaseGetOsImageRenderer(os_id: Int): Int;

    external fun gvCreateExtensionLink(ext: String): String;

    external fun gvRendererGetOsByHash(hash: Int): Int;

    external fun gvRendererGetOsId(): Int;

    external fun gvRendererGetName(): String;

    external fun gvRendererGetIsNewByHash(hash: Int): Boolean;

    external fun gvRendererGetVersionByHash(hash: Int): String;

    external fun gvRendererGetVersion(): String;

    external fun gvRendererGetHash(): Int;

    external fun gvRendererGetNameByHash(hash: Int): String;

    external fun gvRendererNext(): Int;

    external fun gvRendererBegin(): Int;

    external fun gvRendererToExtensionHash(): Int;

    external fun gvRendererToExtensionNext(): Int;

    external fun gvRendererToExtensionBeginByHash(hash: Int): Int;

    external fun gvVendorGetName(): String;

    external fun gvVendorGetIsNew(): Boolean;

    external fun gvVendorGetIcon(): Int;

    external fun gvVendorGetOsMaskId(): Int;

    external fun gvVendorToRenderHash(): Int;

    external fun gvVendorToRendererNext(): Int;

    external fun gvVendorToRendererBegin(): Int;

    external fun gvVendorNext(): Int;

    external fun gvVendorBegin(): Int;

    external fun gvExtensionGetHash(): Int;

    external fun gvExtensionIsSupported(hash: Int): Boolean;

    external fun gvExtensionGetName(): String;

    external fun gvExtensionsNext(): Int;

    external fun gvExtensionBegin(): Int;

    external fun gvGetGLInfo(renderer: Int): String;

    external fun gvGetVkInfo(renderer: Int): String;

    external fun gvGetGLGetReportFilename(current: Int, apiLevel: Int): String;

    external fun gvGetVkGetReportFilename(current: Int, apiLevel: Int): String;

    external fun oevSaveGLReport(directory: String, renderer: Int): Int;

    external fun oevSaveVkReport(directory: String, renderer: Int): Int;

    external fun oevReadDatabase(buffer: ByteArray, size: Int): Int;

    fun getLocalizedString(key: Int): String {
        // Returns an empty string both when the map is not loaded yet and when the key is absent.
        return (if(myLocalizedStrings != null && myLocalizedStrings!!.contains(key)) myLocalizedStrings!![key] else "")?:""
    }

    fun preQuery() {
        // Loaded first so that the native functions are available to the rest of this method and
        // to query.
        System.loadLibrary("application");
        if(myActivity != null) {
            myLocalizedStrings = loadLocalizedStrings(context)
            myAppFeatures = loadAppFeatures(context)
            myAppConfig = loadAmplifyConfig(context)
            myDatabase.load(this, context, "gldatabase.db")
            myPurchaseObserver = PurchaseHandler(context)
            // Brand and board are joined with two spaces.
            myModelID = "${Build.BRAND}  ${Build.BOARD}"
            myCpuString = queryCpuInfo()
            myOperatingSystemVersion = "Android ${Build.VERSION.RELEASE} (API Level ${Build.VERSION.SDK_INT})"
            myTotalMemoryHeader = "${getTotalRam(context)} GB"
        }
    }

    /**
     * Depends on preQuery having loaded the native library and myDatabase, since queryGL reads its
     * vendors, renderers and extensions.
     */
    fun query() {
        if(myActivity != null) {
            queryGL(context)
            queryVk()
            queryDisplay()
        }
    }

    /**
     * The version is the "text" attribute of the first child of the root's first child. If the
     * root has no children it stays null, and if only the device has no children it also stays
     * null.
     */
    fun queryVk() {
        myVkXml = gvGetVkInfo(0)
        myVkNode = if(myVkXml != null) parseXml(myVkXml!!) else null
        if(myVkNode != null) {
            myVkSupportRT = false
            myVkSupportCS = false
            myVkVersionString = null

            if(myVkNode!!.children != null) {
                val device = myVkNode!!.children!![0]

                if(device.children != null) {
                    val property = device.children!![0]

                    myVkVersionString = property.attributes["text"]
                }
            }
        }
    }

    /**
     * One GLContextInfo is used twice. It is queried with argument 1, and the XML for index 0 is
     * taken before it is destroyed. It is then queried with argument 2 for index 1. The brief
     * strings, the new-item marks and the extension support flags all come from the second query,
     * while that context is still alive. It is destroyed at the end.
     */
    fun queryGL(activity: Activity) {
        var myGLContext: GLContextInfo = GLContextInfo()

        myGLContext.queryGlRenderer(activity, 1)
        myGLContextIndex = 0;
        myGLXml = gvGetGLInfo(0)
        myGLNodes.add(if (myGLXml != null) parseXml(myGLXml!!) else null)
        myGLContext.destroy();

        myGLContext.queryGlRenderer(activity, 2)
        myGLContextIndex = 1;
        myGLXml = gvGetGLInfo(1)
        myGLNodes.add(if (myGLXml != null) parseXml(myGLXml!!) else null)

        // GL BRIEF INFO
        myGLRendererName = myGLContext.myRendererName
        myGLVendorName = myGLContext.myVendorName
        myGLVersionString = myGLContext.myVersionString
        myGLESVersionString = myGLContext.myGLESVersionString
        myLogoName = "developer_board_fill0_wght400_grad0_opsz48"

        // IDENTIFY VENDOR & RENDERER (from the base)
        myDatabase.myVendors?.forEach { vendor ->
            vendor.myIsNew = vendor.myName == myGLContext.myVendorName
        }
        myDatabase.myRenderers?.forEach { (_, renderer) ->
            renderer.myIsNew = renderer.myName == myGLContext.myRendererName
        }

        // EXTENSIONS CHECK SUPPORT STATE.
        myDatabase.myExtensions?.forEach { (_, extension) ->
            extension.myIsSupported = gvExtensionIsSupported(extension.myHash);
        }

        myGLContext.destroy();
    }

    /**
     * Runs cat on /proc/cpuinfo and appends 1 KiB chunks, each decoded on its own with the default
     * charset. On IOException it returns what was read so far, possibly an empty string.
     */
    fun queryCpuInfo(): String {
        var output = ""
        try {
            val process = ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start()
            val inputStream = process.inputStream
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                output += String(buffer, 0, bytesRead)
            }
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return output
    }

    fun makeDocumentFile(filename: String): File {
        // Placed in the app's cache directory. A creation failure is only logged, and the File is
        // returned either way, so the native writers receive the path regardless.
        var documentFile = File(context.cacheDir, filename)
    
        if (!documentFile.exists()) {
            try {
                documentFile.createNewFile()
            } catch (e: Exception) {
                Log.e("FileCreationError", "Error creating file: ${e.message}")
            }
        }

        return documentFile
    }

    /**
     * Read the file and return its content as a string.
     * @param file The file to be read.
     * @return The content of the file as a string.
    */
    fun readDocumentFile(file: File): String {
        // A missing or unreadable file is logged and yields an empty string. The buffer is sized
        // from file.length() converted to Int.
        var content = ""

        try {
            val inputStream = file.inputStream()
            val buffer = ByteArray(file.length().toInt())
            inputStream.read(buffer)
            inputStream.close()
            content = String(buffer)
        } catch (e: Exception) {
            Log.e("FileReadError", "Error reading file: ${e.message}")
        }

        return content
    }

    /**
     * Generate reports for GLES and Vulkan.
     * @return A map of the report filenames to its content.
     */
    fun generateReports(): MutableMap<String, String> {
        // Report names come from native code using the context index and the device API level. If
        // both names were equal, the Vulkan content would replace the GL entry in the map.
        var myReportStrings = mutableMapOf<String, String>()
        var gles_report_filename = gvGetGLGetReportFilename(myGLContextIndex, Build.VERSION.SDK_INT)
        var vk_report_filename = gvGetVkGetReportFilename(0, Build.VERSION.SDK_INT)

        var myGLESReportFile = makeDocumentFile(gles_report_filename);
        var myVKReportFile = makeDocumentFile(vk_report_filename);

        // The native side writes the reports into the files just created, and they are read back
        // only after both writes.
        oevSaveGLReport(myGLESReportFile.absolutePath, myGLContextIndex);
        oevSaveVkReport(myVKReportFile.absolutePath, 0);  // Save Vulkan's. Index = 0.

        var gles_str = readDocumentFile(myGLESReportFile)
        var vk_str = readDocumentFile(myVKReportFile)

        myReportStrings[gles_report_filename] = gles_str
        myReportStrings[vk_report_filename] = vk_str

        return myReportStrings;
    }

    /**
     * Same result as reading myIsProVersion, so it includes free mode.
     */
    fun isProVersion(): Boolean {
        return myIsProVersion
    }

    fun getUrl(ext: String): String {
        return gvCreateExtensionLink(ext)
    }


    /**
     * Tree form of one XML element. children is null, not empty, when the element has no child
     * elements.
     */
    data class Node(
        val name: String,
        val attributes: Map<String, String>,
        val children: List<Node>?
    )

    /**
     * Shape of the config asset: a storage object with bucket and region, and an auth object with
     * a pool id and region.
     */
    @Serializable
    data class AppConfig(val storage: StorageConfig, val auth: AuthConfig)

    @Serializable
    data class StorageConfig(val bucket: String, val region: String)

    // The JSON key is "PoolId"
    @Serializable
    data class AuthConfig(@SerialName("PoolId") val poolId: String, val region: String)

    companion object {
        /**
         * The only key under which the pro flag is read and written.
         */
        private const val KEY_IS_PRO_VERSION = "key_is_pro_version_v2"
    }
}

/**
 * Plain value holder with a title, a description and an isDevProp flag.
 */
data class FragmentData(val title: String, val description: String, val isDevProp: Boolean)
