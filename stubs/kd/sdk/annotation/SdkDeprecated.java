package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's SDK annotation: marks an SDK method that is kept for old callers.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
