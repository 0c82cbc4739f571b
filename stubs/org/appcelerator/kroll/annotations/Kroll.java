/*
 * Stand-in for the Titanium host program's annotations (Titanium can't be had here): they mark what
 * a script may reach, and the example reads them at run time as Titanium would.
 */
package org.appcelerator.kroll.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Kroll {
    /** A module that a script requires by name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface module {
        String name();
        String id();
    }

    /** A view proxy that a script creates through the module's createX method. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface proxy {
        Class<?> creatableInModule();
    }

    /** A method that a script calls. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface method {
    }

    /** A static method called with the application once, before any module is built. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface onAppCreate {
    }

    /** The reader of a property that a script reads. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface getProperty {
    }

    /** The writer of a property that a script assigns. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface setProperty {
    }
}
