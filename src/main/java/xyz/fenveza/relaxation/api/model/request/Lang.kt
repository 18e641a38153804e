/*
 * A request model that holds only a language code string.
 */
package xyz.fenveza.relaxation.api.model.request

data class Lang(val lang: String)
