package com.pridavo.pio

/** Callers name the file helpers PFiles. */
typealias PFiles = PFilesKt
