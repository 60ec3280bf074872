/*
 * Pairs an optional id with an optional identity string; either may be null.
 */
package app.renlera.sdk.init.model

data class Identity(
    val id: String?,
    val identity: String?
)
