/*
 * Marker interface for the secondary service, with no methods.
 */
package secondaryapi;

public interface SecondaryServiceApi {
}
