package callbacks;

import java.util.Map;

/**
 * Sees the properties of a model right before they are sent; the map it gives back is the one sent.
 */
public interface RequestInterceptor {

    /**
     * The returned map replaces the properties in the request.
     */
    Map<String, ? extends Object> beforeSendingRequest(Map<String, Object> properties);
}
