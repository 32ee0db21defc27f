/*
 * Enumerates four overlay panel kinds: academies, students, global search, voices.
 */
package com.selbevex.bavoice.overlay

enum class FloatingOverlayPanel {
    AcademyList,
    StudentList,
    GlobalStudentSearch,
    VoiceList,
}
