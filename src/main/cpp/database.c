/*
 * The GPU database of GLviewInterface: assets/gldatabase.db parsed into vendors, renderers and
 * extensions, read back through cursors. The file is text, one record a line, fields split by '|':
 *   V|icon|new|vendor name
 *   R|os id|new|version|renderer name     (a renderer of the vendor above)
 *   E|extension extension ...             (extensions of the renderer above)
 * Lines starting with '#' and empty lines are skipped.
 */
#include "application.h"

#include <stdlib.h>
#include <string.h>

typedef struct { int hash; char *name; } Extension;
typedef struct {
    int hash, os, is_new;
    char *name, *version;
    int *extensions, extension_count;
} Renderer;
typedef struct {
    int icon, is_new, os_mask;
    char *name;
    int first_renderer, renderer_count;
} Vendor;

static Vendor *vendors;
static Renderer *renderers;
static Extension *extensions;
static int vendor_count, renderer_count, extension_count;
static int vendor_cursor, renderer_cursor, extension_cursor, vendor_renderer_cursor;
static Renderer *extension_renderer;
static int renderer_extension_cursor;

static void clear(void) {
    for (int i = 0; i < vendor_count; i++) free(vendors[i].name);
    for (int i = 0; i < renderer_count; i++) {
        free(renderers[i].name);
        free(renderers[i].version);
        free(renderers[i].extensions);
    }
    for (int i = 0; i < extension_count; i++) free(extensions[i].name);
    free(vendors);
    free(renderers);
    free(extensions);
    vendors = NULL, renderers = NULL, extensions = NULL, extension_renderer = NULL;
    vendor_count = renderer_count = extension_count = 0;
}

/* The next '|' separated field of *line, or the rest of it. */
static char *field(char **line) {
    char *start = *line, *end = strchr(start, '|');
    if (end) *end = 0, *line = end + 1;
    else *line = start + strlen(start);
    return start;
}

static int add_extension(const char *name) {
    int hash = gv_hash(name, strlen(name));
    for (int i = 0; i < extension_count; i++) {
        if (extensions[i].hash == hash) return hash;
    }
    extensions = realloc(extensions, sizeof *extensions * (extension_count + 1));
    extensions[extension_count++] = (Extension) { hash, strdup(name) };
    return hash;
}

static Renderer *renderer_by_hash(int hash) {
    for (int i = 0; i < renderer_count; i++) {
        if (renderers[i].hash == hash) return &renderers[i];
    }
    return NULL;
}

/* Returns the number of vendors read. */
JNIEXPORT jint JNI_FN(GLviewInterface, oevReadDatabase)(JNIEnv *env, jobject self, jbyteArray buffer, jint size) {
    clear();
    char *text = calloc(size + 1, 1);
    (*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *) text);
    for (char *line = strtok(text, "\r\n"); line; line = strtok(NULL, "\r\n")) {
        char *rest = line + 2, *kind = line;
        if (strlen(line) < 2 || line[1] != '|') continue;
        if (*kind == 'V') {
            vendors = realloc(vendors, sizeof *vendors * (vendor_count + 1));
            Vendor *vendor = &vendors[vendor_count++];
            vendor->icon = atoi(field(&rest));
            vendor->is_new = atoi(field(&rest));
            vendor->name = strdup(field(&rest));
            vendor->os_mask = 0, vendor->first_renderer = renderer_count, vendor->renderer_count = 0;
        } else if (*kind == 'R' && vendor_count > 0) {
            renderers = realloc(renderers, sizeof *renderers * (renderer_count + 1));
            Renderer *renderer = &renderers[renderer_count++];
            char *record = strdup(rest);
            renderer->os = atoi(field(&rest));
            renderer->is_new = atoi(field(&rest));
            renderer->version = strdup(field(&rest));
            renderer->name = strdup(field(&rest));
            renderer->hash = gv_hash(record, strlen(record));
            renderer->extensions = NULL, renderer->extension_count = 0;
            free(record);
            vendors[vendor_count - 1].renderer_count++;
            vendors[vendor_count - 1].os_mask |= 1 << renderer->os;
        } else if (*kind == 'E' && renderer_count > 0) {
            Renderer *renderer = &renderers[renderer_count - 1];
            for (char *name = strtok_r(rest, " ", &rest); name; name = strtok_r(NULL, " ", &rest)) {
                renderer->extensions = realloc(renderer->extensions, sizeof(int) * (renderer->extension_count + 1));
                renderer->extensions[renderer->extension_count++] = add_extension(name);
            }
        }
    }
    free(text);
    return vendor_count;
}

static jstring string(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text ? text : "");
}

/* Each Begin sets its cursor on the first item and each Next moves it on; both give 1 while the
 * cursor is on an item and 0 past the end. */

JNIEXPORT jint JNI_FN(GLviewInterface, gvVendorBegin)(JNIEnv *env, jobject self) {
    vendor_cursor = 0;
    return vendor_cursor < vendor_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvVendorNext)(JNIEnv *env, jobject self) {
    return ++vendor_cursor < vendor_count;
}

#define VENDOR (vendor_cursor < vendor_count ? &vendors[vendor_cursor] : NULL)
#define RENDERER (renderer_cursor < renderer_count ? &renderers[renderer_cursor] : NULL)

JNIEXPORT jstring JNI_FN(GLviewInterface, gvVendorGetName)(JNIEnv *env, jobject self) {
    return string(env, VENDOR ? VENDOR->name : NULL);
}

JNIEXPORT jboolean JNI_FN(GLviewInterface, gvVendorGetIsNew)(JNIEnv *env, jobject self) {
    return VENDOR && VENDOR->is_new;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvVendorGetIcon)(JNIEnv *env, jobject self) {
    return VENDOR ? VENDOR->icon : -1;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvVendorGetOsMaskId)(JNIEnv *env, jobject self) {
    return VENDOR ? VENDOR->os_mask : 0;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvVendorToRendererBegin)(JNIEnv *env, jobject self) {
    vendor_renderer_cursor = 0;
    return VENDOR && vendor_renderer_cursor < VENDOR->renderer_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvVendorToRendererNext)(JNIEnv *env, jobject self) {
    return VENDOR && ++vendor_renderer_cursor < VENDOR->renderer_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvVendorToRenderHash)(JNIEnv *env, jobject self) {
    if (!VENDOR || vendor_renderer_cursor >= VENDOR->renderer_count) return 0;
    return renderers[VENDOR->first_renderer + vendor_renderer_cursor].hash;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererBegin)(JNIEnv *env, jobject self) {
    renderer_cursor = 0;
    return renderer_cursor < renderer_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererNext)(JNIEnv *env, jobject self) {
    return ++renderer_cursor < renderer_count;
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvRendererGetName)(JNIEnv *env, jobject self) {
    return string(env, RENDERER ? RENDERER->name : NULL);
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvRendererGetVersion)(JNIEnv *env, jobject self) {
    return string(env, RENDERER ? RENDERER->version : NULL);
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererGetHash)(JNIEnv *env, jobject self) {
    return RENDERER ? RENDERER->hash : 0;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererGetOsId)(JNIEnv *env, jobject self) {
    return RENDERER ? RENDERER->os : 0;
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvRendererGetNameByHash)(JNIEnv *env, jobject self, jint hash) {
    Renderer *renderer = renderer_by_hash(hash);
    return string(env, renderer ? renderer->name : NULL);
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvRendererGetVersionByHash)(JNIEnv *env, jobject self, jint hash) {
    Renderer *renderer = renderer_by_hash(hash);
    return string(env, renderer ? renderer->version : NULL);
}

JNIEXPORT jboolean JNI_FN(GLviewInterface, gvRendererGetIsNewByHash)(JNIEnv *env, jobject self, jint hash) {
    Renderer *renderer = renderer_by_hash(hash);
    return renderer && renderer->is_new;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererGetOsByHash)(JNIEnv *env, jobject self, jint hash) {
    Renderer *renderer = renderer_by_hash(hash);
    return renderer ? renderer->os : 0;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererToExtensionBeginByHash)(JNIEnv *env, jobject self, jint hash) {
    extension_renderer = renderer_by_hash(hash);
    renderer_extension_cursor = 0;
    return extension_renderer && renderer_extension_cursor < extension_renderer->extension_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererToExtensionNext)(JNIEnv *env, jobject self) {
    return extension_renderer && ++renderer_extension_cursor < extension_renderer->extension_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvRendererToExtensionHash)(JNIEnv *env, jobject self) {
    if (!extension_renderer || renderer_extension_cursor >= extension_renderer->extension_count) return 0;
    return extension_renderer->extensions[renderer_extension_cursor];
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvExtensionBegin)(JNIEnv *env, jobject self) {
    extension_cursor = 0;
    return extension_cursor < extension_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvExtensionsNext)(JNIEnv *env, jobject self) {
    return ++extension_cursor < extension_count;
}

JNIEXPORT jint JNI_FN(GLviewInterface, gvExtensionGetHash)(JNIEnv *env, jobject self) {
    return extension_cursor < extension_count ? extensions[extension_cursor].hash : 0;
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvExtensionGetName)(JNIEnv *env, jobject self) {
    return string(env, extension_cursor < extension_count ? extensions[extension_cursor].name : NULL);
}

/* The icn_N number shown for an OperatingSystem ordinal, -1 for none. */
JNIEXPORT jint JNI_FN(GLviewInterface, gvDatabaseGetOsImageRenderer)(JNIEnv *env, jobject self, jint os) {
    static const int icons[] = { -1, 40, 41, 42, 43, 44, 45 };
    return os >= 0 && os < (int) (sizeof icons / sizeof *icons) ? icons[os] : -1;
}

/* The extension's page in the Khronos registry: GL_OES_x → OpenGL/extensions/OES/OES_x.txt,
 * VK_KHR_x → the Vulkan manual page. */
JNIEXPORT jstring JNI_FN(GLviewInterface, gvCreateExtensionLink)(JNIEnv *env, jobject self, jstring extension) {
    const char *name = (*env)->GetStringUTFChars(env, extension, NULL);
    StringBuilder sb = {0};
    if (strncmp(name, "VK_", 3) == 0) {
        sb_printf(&sb, "https://registry.khronos.org/vulkan/specs/latest/man/html/%s.html", name);
    } else {
        const char *body = strncmp(name, "GL_", 3) == 0 ? name + 3 : name;
        const char *separator = strchr(body, '_');
        int vendor_length = separator ? (int) (separator - body) : (int) strlen(body);
        sb_printf(&sb, "https://registry.khronos.org/OpenGL/extensions/%.*s/%s.txt", vendor_length, body, body);
    }
    (*env)->ReleaseStringUTFChars(env, extension, name);
    jstring result = (*env)->NewStringUTF(env, sb.data);
    free(sb.data);
    return result;
}
