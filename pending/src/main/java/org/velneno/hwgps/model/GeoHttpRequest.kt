package org.velneno.hwgps.model

/**
 * Being sealed, any subclass must share this module and package.
 */
sealed class  GeoHttpRequest {
}
