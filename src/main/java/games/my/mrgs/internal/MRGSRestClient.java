/*
 * Builds a form-encoded POST from the parameters and headers gathered by AddParam and AddHeader,
 * sends it synchronously and keeps only the status code. Execute joins the parameters as encoded
 * name=value pairs and sets them as the body. It then runs the request on a fresh RestClient whose
 * only interceptor is a HostSwapInterceptor over the given HostProvider, and blocks until the
 * response arrives. getResponseCode reports the code from the last Execute that got a response, or
 * 0 before any.
 */
package games.my.mrgs.internal;

import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * The older, synchronous client: params go in the form of a POST. Its
 * requests follow the HostProvider given, as TransferManager's do.
 */
public class MRGSRestClient {

    public enum RequestMethod {
        POST
    }

    private final String url;
    private final SSLSocketFactory sslSocketFactory;
    private final HostProvider hostProvider;
    /**
     * A list of pairs keeps both order and duplicates, so adding "id" twice sends both pairs.
     */
    private final List<String[]> params = new ArrayList<>();
    /**
     * Insertion-ordered, and a repeated name replaces the earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Both 15 s timeouts go to RestClient as its connect and read timeouts.
     */
    private final int connectionTimeout = 15000;
    private final int socketTimeout = 15000;

    private int responseCode;

    public MRGSRestClient(String url, SSLSocketFactory sslSocketFactory, HostProvider hostProvider) {
        this.url = url;
        this.sslSocketFactory = sslSocketFactory;
        this.hostProvider = hostProvider;
    }

    public void AddParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A non-2xx status does not throw here; it is only recorded. A network failure throws
     * IOException before responseCode is assigned, which leaves the previous code in place.
     */
    public void Execute(RequestMethod method) throws IOException {
        StringBuilder query = new StringBuilder();
        for (String[] param : params) {
            // The '&' goes only between pairs, giving "a=1&b=2" and never a leading or trailing
            // separator.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(MRGSHost.encode(param[0])).append('=').append(MRGSHost.encode(param[1]));
        }
        HttpRequest.Builder builder = new HttpRequest.Builder();
        builder.url(url).post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, query.toString()));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // Each Execute builds a new interceptor and client, so nothing carries over between calls.
        Interceptor hostSwap = new HostSwapInterceptor(hostProvider);
        RestClient client = new RestClient(sslSocketFactory, connectionTimeout, socketTimeout,
                Collections.singletonList(hostSwap));
        HttpResponse httpResponse = client.newCall(builder.build()).execute();
        responseCode = httpResponse.code();
    }

    public int getResponseCode() {
        return responseCode;
    }
}
