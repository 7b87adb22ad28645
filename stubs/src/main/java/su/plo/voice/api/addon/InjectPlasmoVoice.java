/*
 * Plain stand-in for Plasmo Voice's marker of the field that receives the voice client.
 */
package su.plo.voice.api.addon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectPlasmoVoice {
}
