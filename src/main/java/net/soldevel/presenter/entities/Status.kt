/*
 * Pairs a type string with its count of unread items.
 */
package net.soldevel.presenter.entities

data class Status(

    val type: String,

    val unread: Int
)
