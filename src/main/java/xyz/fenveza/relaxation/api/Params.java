/*
 * Holds the client platform name as the constant string "android" for shared use.
 */
package xyz.fenveza.relaxation.api;

public class Params {
    public static final String PLATFORM_TYPE = "android";
}
