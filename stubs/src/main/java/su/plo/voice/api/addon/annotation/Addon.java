/*
 * Plain stand-in for Plasmo Voice's addon description annotation.
 */
package su.plo.voice.api.addon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import su.plo.voice.api.addon.AddonLoaderScope;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Addon {
    String id();
    String name();
    String version();
    String[] authors();
    AddonLoaderScope scope();
}
