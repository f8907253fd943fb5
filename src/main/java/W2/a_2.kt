package W2

/** The hidden-string decoder under the name some files call it by (see app.strings.StringDecoder). */
typealias a_2 = app.strings.StringDecoder
