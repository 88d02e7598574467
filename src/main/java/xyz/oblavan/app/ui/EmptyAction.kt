/*
 * A no-op action whose invocation does nothing at all.
 */
package xyz.oblavan.app.ui

internal class EmptyAction : () -> Unit {
    override fun invoke() {}
}
