/*
 * Holds a single line of text shown as one row in a list.
 */
package co.jalrizo.corelib

@Suppress("unused")
class TextLine(val textLine: String)
