/*
 * Zero-argument function that returns CompatHelper.toIntBytes applied to the owning
 * ExpiryCalculator.
 */
package app.usb

import app.compat.CompatHelper

class ResetLambda(private val owner: ExpiryCalculator) : () -> Any? {
    override operator fun invoke(): Any? {
        return CompatHelper.toIntBytes(owner)
    }
}
