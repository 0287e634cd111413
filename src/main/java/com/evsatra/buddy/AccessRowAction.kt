/*
 * Function object that runs the wrapped callback each time it is invoked.
 */
package com.evsatra.buddy

class AccessRowAction(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke() { onClick() }
}
