#ifndef APPLICATION_H
#define APPLICATION_H

#include <jni.h>
#include <stddef.h>

#define JNI_FN(cls, name) JNICALL Java_com_dorrovo_glviewpro_##cls##_##name

/* A growing string, used to build the XML reports. */
typedef struct {
    char *data;
    size_t length, capacity;
} StringBuilder;

void sb_printf(StringBuilder *sb, const char *format, ...);
/* Appends text with the XML attribute characters escaped. */
void sb_escaped(StringBuilder *sb, const char *text);

/* The hash of names shared by the database and the device: FNV-1a, 32 bits. */
int gv_hash(const char *text, size_t length);

#endif
