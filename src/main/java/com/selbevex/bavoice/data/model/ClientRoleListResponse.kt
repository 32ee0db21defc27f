/*
 * Holds a client role list reply: a success flag, the client brief, default roles, a total and the
 * role data.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both role lists default to null rather than empty, so callers must null-check them.
 */
data class ClientRoleListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("client") val client: ClientRoleListClientBrief? = null,
    @SerializedName("default_roles") val defaultRoles: List<ClientRoleDto>? = null,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("data") val data: List<ClientRoleDto>? = null
)
