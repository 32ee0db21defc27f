/*
 * Fixed set of two resource pack download auth kinds.
 */
package com.selbevex.bavoice.data

enum class ResourcePackDownloadAuth {
    ClientStore,
    UserOwned,
}
