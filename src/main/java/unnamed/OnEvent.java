/*
 * A method annotation kept at runtime that names a LifecycleEvent, which getInfoType finds through
 * reflection.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnEvent {
    LifecycleEvent value();
}
