package ly.persona.sdk.connectivity.requests;

/**
 * HTTP method of a request.
 */
public enum RequestType {
    /**
     * GET is the only method, so every request carries it, body or not.
     */
    GET
}
