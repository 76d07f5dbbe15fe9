package com.dorrovo.glviewpro

/**
 * The ordinal is a renderer's OS id in the database and the bit of a vendor's OS mask.
 */
enum class OperatingSystem { All, Win, Mac, iOS, Android, BeOS, Linux }
