/*
 * Enum of three stop kinds: NONE, USER and ACCESS.
 */
package io.prirofen.android.vpn

enum class ResumeStop {
    NONE,
    USER,
    ACCESS,
}
