/*
 * Declares ContentPurchase as an empty class with no members or behaviour.
 */
package com.dorrovo.glviewpro

class ContentPurchase
