/*
 * Holds the application's version string, display name and developer name.
 */
package tools.leepfrog.com;

class Constants {
   public static final String version = "1.0.0";
   public static final String myName = "myPutty";
   public static final String developer = "devuser";
}
