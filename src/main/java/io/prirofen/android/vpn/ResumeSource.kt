/*
 * Lists three resume sources: none, managed or imported.
 */
package io.prirofen.android.vpn

enum class ResumeSource { NONE, MANAGED, IMPORTED }
