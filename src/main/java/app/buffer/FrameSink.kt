package app.buffer

/**
 * Receiver handed to the HiWorld frame parser (BufferHolder kind 0). The parser publishes speeds to
 * CarSensorHub and counts frames in FytHiworldConnection itself, so this holds nothing.
 */
class FrameSink
