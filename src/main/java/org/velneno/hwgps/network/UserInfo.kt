/*
 * User account id and login from a registration reply.
 */
package org.velneno.hwgps.network

data class UserInfo(
    val id: Int,
    val login: String
)
