/*
 * Carries the team size picked in TypeDialog back to the screen that opened it.
 */
package mobile.codechefamit.pubgcontest.utils

/**
 * Receives the type chosen in TypeDialog, one call per tap.
 */
interface TypeListener {
    fun onSelected(types: Types)
}
