/*
 * Names four layer section states: NONE, OPEN, CLOSED and END.
 */
package com.talrito.psd

enum class SectionType { NONE, OPEN, CLOSED, END }
