/*
 * Marker interface for the primary service, with no methods.
 */
package primaryapi;

public interface PrimaryServiceApi {
}
