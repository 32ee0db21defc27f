/*
 * Two compile-time string constants identify the built-in import academy and a preview student.
 */
package com.selbevex.bavoice.data

/** 内置「用户导入」学校 */
object UserImportAcademy {
  const val CODE = "Userimport"

  const val PREVIEW_STUDENT_CODE: String = "__AppPackPreview__"
}
