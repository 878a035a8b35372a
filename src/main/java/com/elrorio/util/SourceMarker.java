package com.elrorio.util;

import java.lang.annotation.Documented;

/** Marks a class kept in source form; it has no effect at run time. */
@Documented
public @interface SourceMarker {
}
