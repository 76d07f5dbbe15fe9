/*
 * The device side of GLviewInterface and GLContextInfo: GLES contexts made through EGL, their
 * capabilities and the Vulkan device's, as XML rows that TreeNodeView shows, and the reports.
 */
#include "application.h"

#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES/gl.h>
#include <GLES2/gl2.h>
#include <vulkan/vulkan.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Text ids of assets/Localizable.strings. */
enum {
    T_VENDOR = 1, T_RENDERER, T_VERSION, T_SHADING, T_LIMITS, T_EXTENSIONS,
    T_MAX_TEXTURE_SIZE = 10, T_VIEWPORT, T_TEXTURE_UNITS, T_VERTEX_ATTRIBS, T_POINT_SIZE, T_LINE_WIDTH,
    T_RENDERBUFFER_SIZE, T_CUBE_MAP_SIZE,
    T_VK_API = 20, T_VK_DEVICE, T_VK_TYPE, T_VK_VENDOR_ID, T_VK_DEVICE_ID, T_VK_DRIVER, T_VK_LIMITS,
    T_VK_EXTENSIONS, T_VK_IMAGE_2D = 30, T_VK_IMAGE_3D, T_VK_PUSH_CONSTANTS, T_VK_WORK_GROUP_COUNT,
    T_VK_WORK_GROUP_SIZE, T_VK_VIEWPORT, T_VK_POINT_SIZE
};

/* icn_N numbers of the rows. */
enum { I_INFO = 0, I_LIMITS = 5, I_EXTENSIONS = 7, I_DEVICE = 12, I_VULKAN = 14 };

void sb_printf(StringBuilder *sb, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int needed = vsnprintf(NULL, 0, format, args);
    va_end(args);
    if (sb->length + needed + 1 > sb->capacity) {
        sb->capacity = (sb->length + needed + 1) * 2;
        sb->data = realloc(sb->data, sb->capacity);
    }
    va_start(args, format);
    vsnprintf(sb->data + sb->length, needed + 1, format, args);
    va_end(args);
    sb->length += needed;
}

void sb_escaped(StringBuilder *sb, const char *text) {
    for (; text && *text; text++) {
        switch (*text) {
        case '&': sb_printf(sb, "&amp;"); break;
        case '<': sb_printf(sb, "&lt;"); break;
        case '>': sb_printf(sb, "&gt;"); break;
        case '"': sb_printf(sb, "&quot;"); break;
        default: sb_printf(sb, "%c", *text);
        }
    }
}

int gv_hash(const char *text, size_t length) {
    unsigned int hash = 2166136261u;
    for (size_t i = 0; i < length; i++) {
        hash = (hash ^ (unsigned char) text[i]) * 16777619u;
    }
    return (int) hash;
}

static void row_text(StringBuilder *sb, const char *kind, int text_id, const char *text, int image, int open) {
    sb_printf(sb, "<row name=\"%s\" text_id=\"%d\" image1=\"%d\" text=\"", kind, text_id, image);
    sb_escaped(sb, text);
    sb_printf(sb, open ? "\">" : "\"/>");
}

static void row_ints(StringBuilder *sb, const char *kind, int text_id, int count, const int *values) {
    sb_printf(sb, "<row name=\"%s\" text_id=\"%d\"", kind, text_id);
    for (int i = 0; i < count; i++) {
        if (count == 1) sb_printf(sb, " value=\"%d\"", values[i]);
        else sb_printf(sb, " value%d=\"%d\"", i, values[i]);
    }
    sb_printf(sb, "/>");
}

static void row_floats(StringBuilder *sb, const char *kind, int text_id, int count, const float *values) {
    sb_printf(sb, "<row name=\"%s\" text_id=\"%d\"", kind, text_id);
    for (int i = 0; i < count; i++) {
        if (count == 1) sb_printf(sb, " value=\"%f\"", values[i]);
        else sb_printf(sb, " value%d=\"%f\"", i, values[i]);
    }
    sb_printf(sb, "/>");
}

/* A PUSHI group with the count of names and a STR row for each. */
static void row_names(StringBuilder *sb, int text_id, const char **names, int count) {
    sb_printf(sb, "<row name=\"PUSHI\" text_id=\"%d\" image1=\"%d\" value=\"%d\">", text_id, I_EXTENSIONS, count);
    for (int i = 0; i < count; i++) {
        row_text(sb, "STR", 0, names[i], -1, 0);
    }
    sb_printf(sb, "</row>");
}

/* ---- GLES contexts ---- */

static EGLDisplay display = EGL_NO_DISPLAY;
static EGLContext context = EGL_NO_CONTEXT;
static int context_version;

static EGLDisplay get_display(void) {
    PFNEGLGETPLATFORMDISPLAYEXTPROC get_platform_display =
        (PFNEGLGETPLATFORMDISPLAYEXTPROC) eglGetProcAddress("eglGetPlatformDisplayEXT");
    EGLDisplay result = EGL_NO_DISPLAY;
    if (get_platform_display) {
        result = get_platform_display(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL);
    }
    return result != EGL_NO_DISPLAY ? result : eglGetDisplay(EGL_DEFAULT_DISPLAY);
}

JNIEXPORT void JNI_FN(GLContextInfo, gvDestroyContext)(JNIEnv *env, jobject self) {
    if (context != EGL_NO_CONTEXT) {
        eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
        eglDestroyContext(display, context);
        context = EGL_NO_CONTEXT;
    }
}

JNIEXPORT jboolean JNI_FN(GLContextInfo, gvCreateContext)(JNIEnv *env, jobject self, jint version) {
    Java_com_dorrovo_glviewpro_GLContextInfo_gvDestroyContext(env, self);
    if (display == EGL_NO_DISPLAY) {
        display = get_display();
        if (!eglInitialize(display, NULL, NULL)) {
            display = EGL_NO_DISPLAY;
            return JNI_FALSE;
        }
    }
    /* A surfaceless context needs no config (EGL_KHR_no_config_context). */
    EGLint attributes[] = { EGL_CONTEXT_CLIENT_VERSION, version == 1 ? 1 : 2, EGL_NONE };
    eglBindAPI(EGL_OPENGL_ES_API);
    context = eglCreateContext(display, EGL_NO_CONFIG_KHR, EGL_NO_CONTEXT, attributes);
    if (context == EGL_NO_CONTEXT || !eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, context)) {
        return JNI_FALSE;
    }
    context_version = version;
    return JNI_TRUE;
}

static const char *gl_string(GLenum name) {
    const char *value = context != EGL_NO_CONTEXT ? (const char *) glGetString(name) : NULL;
    glGetError();
    return value ? value : "";
}

JNIEXPORT jstring JNI_FN(GLContextInfo, gvGetString)(JNIEnv *env, jobject self, jint name) {
    return (*env)->NewStringUTF(env, gl_string(name));
}

/* Splits the current context's extension string; the caller frees both results. */
static const char **gl_extensions(char **copy, int *count) {
    *copy = strdup(gl_string(GL_EXTENSIONS));
    const char **names = malloc(sizeof(char *) * (strlen(*copy) / 2 + 1));
    *count = 0;
    for (char *name = strtok(*copy, " "); name; name = strtok(NULL, " ")) {
        names[(*count)++] = name;
    }
    return names;
}

static char *gl_reports[2];
static char *gl_renderers[2];
static char *vk_report;
static char *vk_device;

JNIEXPORT jstring JNI_FN(GLviewInterface, gvGetGLInfo)(JNIEnv *env, jobject self, jint renderer) {
    StringBuilder sb = {0};
    sb_printf(&sb, "<gl>");
    if (context != EGL_NO_CONTEXT) {
        row_text(&sb, "STR2", T_VENDOR, gl_string(GL_VENDOR), I_INFO, 0);
        row_text(&sb, "STR2", T_RENDERER, gl_string(GL_RENDERER), I_INFO, 0);
        row_text(&sb, "STR2", T_VERSION, gl_string(GL_VERSION), I_INFO, 0);
        if (context_version > 1) {
            row_text(&sb, "STR2", T_SHADING, gl_string(GL_SHADING_LANGUAGE_VERSION), I_INFO, 0);
        }
        GLint values[2] = {0, 0};
        GLfloat ranges[2] = {0, 0};
        sb_printf(&sb, "<row name=\"PUSH\" text_id=\"%d\" image1=\"%d\">", T_LIMITS, I_LIMITS);
        glGetIntegerv(GL_MAX_TEXTURE_SIZE, values);
        row_ints(&sb, "1I", T_MAX_TEXTURE_SIZE, 1, values);
        glGetIntegerv(GL_MAX_VIEWPORT_DIMS, values);
        row_ints(&sb, "2I", T_VIEWPORT, 2, values);
        if (context_version == 1) {
            glGetIntegerv(GL_MAX_TEXTURE_UNITS, values);
            row_ints(&sb, "1I", T_TEXTURE_UNITS, 1, values);
        } else {
            glGetIntegerv(GL_MAX_TEXTURE_IMAGE_UNITS, values);
            row_ints(&sb, "1I", T_TEXTURE_UNITS, 1, values);
            glGetIntegerv(GL_MAX_VERTEX_ATTRIBS, values);
            row_ints(&sb, "1I", T_VERTEX_ATTRIBS, 1, values);
            glGetIntegerv(GL_MAX_RENDERBUFFER_SIZE, values);
            row_ints(&sb, "1I", T_RENDERBUFFER_SIZE, 1, values);
            glGetIntegerv(GL_MAX_CUBE_MAP_TEXTURE_SIZE, values);
            row_ints(&sb, "1I", T_CUBE_MAP_SIZE, 1, values);
        }
        glGetFloatv(GL_ALIASED_POINT_SIZE_RANGE, ranges);
        row_floats(&sb, "2F", T_POINT_SIZE, 2, ranges);
        glGetFloatv(GL_ALIASED_LINE_WIDTH_RANGE, ranges);
        row_floats(&sb, "2F", T_LINE_WIDTH, 2, ranges);
        sb_printf(&sb, "</row>");
        char *copy;
        int count;
        const char **names = gl_extensions(&copy, &count);
        row_names(&sb, T_EXTENSIONS, names, count);
        free(names);
        free(copy);
    }
    sb_printf(&sb, "</gl>");
    if (renderer == 0 || renderer == 1) {
        free(gl_reports[renderer]);
        free(gl_renderers[renderer]);
        gl_reports[renderer] = strdup(sb.data);
        gl_renderers[renderer] = strdup(gl_string(GL_RENDERER));
    }
    jstring result = (*env)->NewStringUTF(env, sb.data);
    free(sb.data);
    return result;
}

JNIEXPORT jboolean JNI_FN(GLviewInterface, gvExtensionIsSupported)(JNIEnv *env, jobject self, jint hash) {
    char *copy;
    int count;
    const char **names = gl_extensions(&copy, &count);
    jboolean supported = JNI_FALSE;
    for (int i = 0; i < count && !supported; i++) {
        supported = gv_hash(names[i], strlen(names[i])) == hash;
    }
    free(names);
    free(copy);
    return supported;
}

/* ---- Vulkan ---- */

static void vk_version(char *text, size_t size, uint32_t version) {
    snprintf(text, size, "%u.%u.%u", VK_API_VERSION_MAJOR(version), VK_API_VERSION_MINOR(version),
             VK_API_VERSION_PATCH(version));
}

static void vk_device_rows(StringBuilder *sb, VkPhysicalDevice device) {
    static const char *types[] = { "Other", "Integrated GPU", "Discrete GPU", "Virtual GPU", "CPU" };
    VkPhysicalDeviceProperties properties;
    vkGetPhysicalDeviceProperties(device, &properties);
    const VkPhysicalDeviceLimits *limits = &properties.limits;
    char text[64];
    row_text(sb, "PUSHS", 0, properties.deviceName, I_VULKAN, 1);
    vk_version(text, sizeof text, properties.apiVersion);
    row_text(sb, "STR2", T_VK_API, text, I_INFO, 0);
    row_text(sb, "STR2", T_VK_DEVICE, properties.deviceName, I_DEVICE, 0);
    row_text(sb, "STR2", T_VK_TYPE, properties.deviceType <= 4 ? types[properties.deviceType] : types[0], I_DEVICE, 0);
    snprintf(text, sizeof text, "0x%04x", properties.vendorID);
    row_text(sb, "STR2", T_VK_VENDOR_ID, text, I_INFO, 0);
    snprintf(text, sizeof text, "0x%04x", properties.deviceID);
    row_text(sb, "STR2", T_VK_DEVICE_ID, text, I_INFO, 0);
    vk_version(text, sizeof text, properties.driverVersion);
    row_text(sb, "STR2", T_VK_DRIVER, text, I_INFO, 0);

    sb_printf(sb, "<row name=\"PUSH\" text_id=\"%d\" image1=\"%d\">", T_VK_LIMITS, I_LIMITS);
    int values[3] = { (int) limits->maxImageDimension2D };
    row_ints(sb, "1I", T_VK_IMAGE_2D, 1, values);
    values[0] = (int) limits->maxImageDimension3D;
    row_ints(sb, "1I", T_VK_IMAGE_3D, 1, values);
    values[0] = (int) limits->maxPushConstantsSize;
    row_ints(sb, "1I", T_VK_PUSH_CONSTANTS, 1, values);
    for (int i = 0; i < 3; i++) values[i] = (int) limits->maxComputeWorkGroupCount[i];
    row_ints(sb, "3I", T_VK_WORK_GROUP_COUNT, 3, values);
    for (int i = 0; i < 3; i++) values[i] = (int) limits->maxComputeWorkGroupSize[i];
    row_ints(sb, "3I", T_VK_WORK_GROUP_SIZE, 3, values);
    for (int i = 0; i < 2; i++) values[i] = (int) limits->maxViewportDimensions[i];
    row_ints(sb, "2I", T_VK_VIEWPORT, 2, values);
    row_floats(sb, "2F", T_VK_POINT_SIZE, 2, limits->pointSizeRange);
    sb_printf(sb, "</row>");

    uint32_t count = 0;
    vkEnumerateDeviceExtensionProperties(device, NULL, &count, NULL);
    VkExtensionProperties *extensions = calloc(count + 1, sizeof *extensions);
    vkEnumerateDeviceExtensionProperties(device, NULL, &count, extensions);
    const char **names = malloc(sizeof(char *) * (count + 1));
    for (uint32_t i = 0; i < count; i++) names[i] = extensions[i].extensionName;
    row_names(sb, T_VK_EXTENSIONS, names, (int) count);
    free(names);
    free(extensions);
    sb_printf(sb, "</row>");

    free(vk_device);
    vk_device = strdup(properties.deviceName);
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvGetVkInfo)(JNIEnv *env, jobject self, jint renderer) {
    StringBuilder sb = {0};
    sb_printf(&sb, "<vk>");
    VkApplicationInfo application = {
        .sType = VK_STRUCTURE_TYPE_APPLICATION_INFO, .apiVersion = VK_API_VERSION_1_1
    };
    VkInstanceCreateInfo create_info = {
        .sType = VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO, .pApplicationInfo = &application
    };
    VkInstance instance;
    if (vkCreateInstance(&create_info, NULL, &instance) == VK_SUCCESS) {
        uint32_t count = 0;
        vkEnumeratePhysicalDevices(instance, &count, NULL);
        VkPhysicalDevice *devices = calloc(count + 1, sizeof *devices);
        vkEnumeratePhysicalDevices(instance, &count, devices);
        if (renderer >= 0 && (uint32_t) renderer < count) {
            vk_device_rows(&sb, devices[renderer]);
        }
        free(devices);
        vkDestroyInstance(instance, NULL);
    }
    sb_printf(&sb, "</vk>");
    if (renderer == 0) {
        free(vk_report);
        vk_report = strdup(sb.data);
    }
    jstring result = (*env)->NewStringUTF(env, sb.data);
    free(sb.data);
    return result;
}

/* ---- Reports ---- */

static jstring report_filename(JNIEnv *env, const char *api, const char *device, jint current, jint level) {
    StringBuilder sb = {0};
    sb_printf(&sb, "%s%d_", api, current);
    for (const char *c = device ? device : "unknown"; *c; c++) {
        sb_printf(&sb, "%c", (*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9') ? *c : '_');
    }
    sb_printf(&sb, "_api%d.xml", level);
    jstring result = (*env)->NewStringUTF(env, sb.data);
    free(sb.data);
    return result;
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvGetGLGetReportFilename)(JNIEnv *env, jobject self, jint current, jint level) {
    return report_filename(env, "gles", current == 0 || current == 1 ? gl_renderers[current] : NULL, current, level);
}

JNIEXPORT jstring JNI_FN(GLviewInterface, gvGetVkGetReportFilename)(JNIEnv *env, jobject self, jint current, jint level) {
    return report_filename(env, "vulkan", vk_device, current, level);
}

/* Writes a kept report to path: 0 when written, -1 when there is none or it can't be written. */
static jint save_report(JNIEnv *env, jstring path, const char *report) {
    if (!report) return -1;
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_path, "w");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (!file) return -1;
    int written = fputs(report, file) >= 0;
    return fclose(file) == 0 && written ? 0 : -1;
}

JNIEXPORT jint JNI_FN(GLviewInterface, oevSaveGLReport)(JNIEnv *env, jobject self, jstring path, jint renderer) {
    return save_report(env, path, renderer == 0 || renderer == 1 ? gl_reports[renderer] : NULL);
}

JNIEXPORT jint JNI_FN(GLviewInterface, oevSaveVkReport)(JNIEnv *env, jobject self, jstring path, jint renderer) {
    return save_report(env, path, renderer == 0 ? vk_report : NULL);
}
