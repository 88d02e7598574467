/*
 * Function that maps every item, whatever its value, to null.
 */
package xyz.oblavan.app.ui

import kotlin.jvm.functions.Function1

/** Returns null — no content type for these items. */
public object NoContentType : Function1<Any?, Nothing?> {

    public override fun invoke(item: Any?): Nothing? = null
}
