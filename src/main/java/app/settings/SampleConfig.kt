package app.settings

/** An interference peak in the spectrum: background level, peak bin, excess over it, width in bins. */
data class SampleConfig(val background: Int, val peakIndex: Int, val count: Int, val bandwidth: Int)
