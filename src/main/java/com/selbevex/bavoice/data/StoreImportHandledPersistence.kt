/*
 * Keeps the set of handled import task IDs in private SharedPreferences. Marking a task stores the
 * set again only when the ID is new.
 */
package com.selbevex.bavoice.data

import android.content.Context

/** 记录已处理的导入任务 taskId。 */
object StoreImportHandledPersistence {
    private const val PREF = "bavoice_store_import_userimport"
    private const val KEY_HANDLED_TASK_IDS = "handled_task_ids"

    fun loadHandledTaskIds(context: Context): MutableSet<String> {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val raw = prefs.getStringSet(KEY_HANDLED_TASK_IDS, emptySet()).orEmpty()
        return raw.toMutableSet()
    }

    fun markTaskHandled(context: Context, taskId: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The set from getStringSet must not be changed in place, so a copy is made before adding.
        val set = prefs.getStringSet(KEY_HANDLED_TASK_IDS, emptySet())!!.toMutableSet()
        if (set.add(taskId)) {
            prefs.edit().putStringSet(KEY_HANDLED_TASK_IDS, set).apply()
        }
    }
}
