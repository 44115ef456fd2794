/*
 * Declares an empty model class holding no fields or methods.
 */
package cn.com.garrolix.corelib.location.model;

public class ReGeoLocation {
}
