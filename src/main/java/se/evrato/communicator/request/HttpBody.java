package se.evrato.communicator.request;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The creators of a {@link Request} may set its body via any of the following classes;<br/>
 * <ul>
 * <li>{@code java.io.File}</li>
 * <li>{@code java.lang.String}</li>
 * <li>{@code InputStream} (<b>NOTE:</b> You can use {@code ByteArrayInputStream} for byte[])</li>
 * <li>{@code com.squareup.mimecraft.Multipart}</li>
 * <li>{@code com.squareup.mimecraft.Part}</li>
 * <li>{@code se.evrato.communicator.request.HttpBody}</li>
 * <li>{@code org.apache.http.HttpEntity}</li>
 * </ul>
 */
public interface HttpBody {

    /**
     * Writes the raw body bytes. Request.prepareConnection buffers this stream and closes it
     * afterwards, so implementations need not close it.
     */
    void writeTo(OutputStream out) throws IOException;
}
