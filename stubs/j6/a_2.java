// Stand-in for the Naver Maps SDK's marker annotation for members used by native code.
package j6;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface a_2 {
}
